package com.tapsdk.tapad;

import android.content.Context;

/**
 * The application context that the module works with; its caller sets it before use.
 */
public class AppContextHolder {

    public static Context appContext;
}
