/*
 * init keeps the application context in a volatile static field. Each getInstance call opens the
 * named private SharedPreferences file and wraps it in a new PrefsStore. getInstance before init
 * throws NullPointerException, because the context is still null. putString uses apply, so later
 * reads see the value at once while the disk write happens in the background.
 */
package com.tapsdk.tapad.internal.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named stores over the app's SharedPreferences; init must come before getInstance.
 */
public class PrefsStore {

    private static volatile Context context;

    private final SharedPreferences preferences;

    private PrefsStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static boolean isInitialized() {
        return context != null;
    }

    public static void init(Context context) {
        // Storing the application context rather than the one passed in keeps this static field
        // from holding an activity.
        PrefsStore.context = context.getApplicationContext();
    }

    public static PrefsStore getInstance(String name) {
        return new PrefsStore(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
