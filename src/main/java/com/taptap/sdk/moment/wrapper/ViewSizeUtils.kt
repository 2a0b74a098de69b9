/*
 * Sizes a view from the device's longer screen edge. In portrait its height becomes 60% of that
 * edge plus 84 dp and it fills the width. In landscape the same amount sets its width and it fills
 * the height. A null view or a nonpositive size leaves the view unchanged.
 */
package com.taptap.sdk.moment.wrapper

import android.view.View
import android.view.ViewGroup
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import com.taptap.sdk.kit.internal.utils.getDip
import com.taptap.sdk.moment.model.Orientation

internal object ViewSizeUtils {
    @JvmStatic
    fun update(view: View?, orientation: Orientation) {
        if (view == null) {
            return
        }
        // Both entries are compared next, so their order does not matter.
        val deviceSize = DeviceUtils.getDeviceSize(view.context)
        //屏幕的长边
        val size = deviceSize[0].coerceAtLeast(deviceSize[1])
        // A long edge of zero or less leaves the layout params untouched.
        if (size <= 0) {
            return
        }
        when (orientation) {
            Orientation.PORTRAIT -> {
                //竖屏
                val layoutParams = view.layoutParams
                // For example, a 2000 px long edge gives 1200 px plus 84 dp.
                layoutParams.height = (size * 0.6).toInt() + getDip(84F)
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                // Assigning layoutParams back, rather than only changing the fields, makes the
                // view apply the new size.
                view.layoutParams = layoutParams
            }
            Orientation.LANDSCAPE -> {
                //横屏
                val layoutParams = view.layoutParams
                // Landscape mirrors portrait, so the same 60% plus 84 dp goes to the width.
                layoutParams.width = (size * 0.6).toInt() + getDip(84F)
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                view.layoutParams = layoutParams
            }
        }
    }
}
