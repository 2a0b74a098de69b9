/*
 * Static helpers for the legacy moment UI. They look up resources by name in the app's package,
 * classify the active network, give the real screen size, and convert text to and from Base64 as
 * UTF-8.
 */
package com.taptap.sdk.moment.legacy.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.nio.charset.StandardCharsets;

public class Utils {

    /**
     * getIdentifier returns 0 when no resource has that name, and the caller must check for 0.
     */
    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getViewId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getDrawable(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * 0 offline, 1 Wi-Fi, 2 mobile, 3 another network.
     */
    public static int getNetworkState(Context context) {
        // A missing ConnectivityManager, no active network, or a network that is not connected all
        // give 0.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
                return 2;
            default:
                // Ethernet, VPN and other types fall here.
                return 3;
        }
    }

    public static String getNetworkStateString(Context context) {
        // The array is indexed by getNetworkState's result, so 2 gives "MOBILE"; the two must stay
        // in step.
        return new String[]{"NONE", "WIFI", "MOBILE", "OTHER"}[getNetworkState(context)];
    }

    public static String getHardware() {
        return Build.HARDWARE;
    }

    /**
     * The real screen's size in px, as "width*height".
     */
    public static String getScreenResolution(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        // For example, "1080*2340" on a portrait phone; the values swap in landscape.
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    public static String encodeToBase64(String text) {
        // NO_WRAP keeps the output on one line with no newlines.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * The decoded text, or "" when the input isn't Base64.
     */
    public static String decodeFromBase64(String encoded) {
        try {
            // DEFAULT accepts input with or without line breaks.
            return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Base64.decode throws IllegalArgumentException for bad padding or characters.
            return "";
        }
    }
}
