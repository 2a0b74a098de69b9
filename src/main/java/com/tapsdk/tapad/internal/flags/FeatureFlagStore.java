package com.tapsdk.tapad.internal.flags;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The feature flags of the ad configuration, by name.
 */
public class FeatureFlagStore {

    private static final FeatureFlagStore instance = new FeatureFlagStore();

    private final Map<String, Object> flags = new ConcurrentHashMap<>();

    public static FeatureFlagStore getInstance() {
        return instance;
    }

    public void put(String name, Object value) {
        flags.put(name, value);
    }

    /**
     * The stored value when it has the given type, else the default.
     */
    public <T> T get(String name, Class<T> type, T defaultValue) {
        Object value = flags.get(name);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }
}
