package com.taptap.sdk.kit.internal

import android.content.Context

/**
 * The kit's shared state: the application context, which the caller gives with init before
 * using the modules, and whether the staging (RND) hosts are used.
 */
object TapTapKit {
    @JvmStatic
    var isRND: Boolean = false

    private var appContext: Context? = null

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    @JvmStatic
    fun getContext(): Context = appContext ?: error("TapTapKit.init was not called")
}
