/*
 * Keeps strings in the private SharedPreferences file tapad_key_value. get returns null for a key
 * that has never been put or has been removed. put and remove use apply, so a read right after
 * them already sees the change while the disk write finishes in the background.
 */
package com.tapsdk.tapad.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A KeyValueStore over the app's SharedPreferences.
 */
public class DefaultKeyValueStore implements KeyValueStore {

    private final SharedPreferences preferences;

    public DefaultKeyValueStore(Context context) {
        preferences = context.getSharedPreferences("tapad_key_value", Context.MODE_PRIVATE);
    }

    @Override
    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public String get(String key) {
        return preferences.getString(key, null);
    }

    @Override
    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
