/*
 * Picks one of four hosts from the region type and TapTapKit.isRND and wraps it as an https
 * address with the /moment path.
 */
package com.taptap.sdk.moment.wrapper

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.moment.TapMomentInternal

private const val HOST_CN = "moment-cn.example"
private const val HOST_IO = "moment-global.example"
private const val HOST_RND_CN = "moment-staging-cn.example"
private const val HOST_RND_IO = "moment-staging-global.example"

object MomentHostUtils {
    /**
     * The moment page's base address; region type 0 selects the domestic host.
     */
    @JvmStatic
    fun getMomentUrl(): String {
        // Any region type other than 0 picks the global pair; for example region 1 with isRND
        // false gives HOST_IO.
        val host = if (TapMomentInternal.regionType == 0) {
            if (TapTapKit.isRND) HOST_RND_CN else HOST_CN
        } else {
            if (TapTapKit.isRND) HOST_RND_IO else HOST_IO
        }
        return "https://$host/moment"
    }
}
