/*
 * String storage by key. DefaultKeyValueStore backs it with SharedPreferences.
 */
package com.tapsdk.tapad.internal.storage;

public interface KeyValueStore {

    void put(String key, String value);

    String get(String key);

    void remove(String key);
}
