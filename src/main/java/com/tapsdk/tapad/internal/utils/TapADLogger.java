/*
 * Writes the ad module's messages to Android's log under the TapAD tag. String.valueOf turns a
 * null message into "null".
 */
package com.tapsdk.tapad.internal.utils;

import android.util.Log;

/**
 * The ad module's log, under one tag.
 */
public class TapADLogger {

    private static final String TAG = "TapAD";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void i(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
