/*
 * Reads the full physical screen size of the default display.
 */
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

object DeviceUtils {
    /**
     * The real screen's width and height in px.
     */
    @JvmStatic
    fun getDeviceSize(context: Context): IntArray {
        // getRealMetrics includes the system bars' area, unlike getMetrics.
        val metrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
        // The order is width first, and both values follow the current orientation.
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }
}
