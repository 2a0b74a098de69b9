/*
 * Keeps one shared set of allowed hosts, empty until the first update. update builds a complete
 * new set and only then stores it in the volatile field. A concurrent contains therefore sees
 * either the old set or the new one, never a half-filled set.
 */
package com.tapsdk.tapad.internal.utils;

import org.json.JSONArray;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The hosts that the configuration allows.
 */
public class HostWhitelist {

    private static final HostWhitelist instance = new HostWhitelist();

    private volatile Set<String> hosts = Collections.emptySet();

    public static HostWhitelist getInstance() {
        return instance;
    }

    public void update(JSONArray array) {
        Set<String> updated = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            updated.add(array.optString(i));
        }
        hosts = updated;
    }

    public boolean contains(String host) {
        return hosts.contains(host);
    }
}
