/*
 * Writes the OAID code's messages to Android's log under the TapAdOaid tag. String.valueOf turns a
 * null message into the text "null".
 */
package com.tapsdk.tapad.device.oaid.client.logging;

import android.util.Log;

/**
 * The OAID code's log, under one tag.
 */
public class OaidLogger {

    private static final String TAG = "TapAdOaid";

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
