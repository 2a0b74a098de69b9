package com.taptap.sdk.kit.internal.utils

import android.content.res.Resources

/**
 * dp to px on the screen's density.
 */
fun getDip(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
