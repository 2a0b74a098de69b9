/*
 * Picks the moment module's API host from its region and the kit's staging flag, and builds its
 * authorized HTTP client with short timeouts.
 */
package com.taptap.sdk.moment

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.TapHttp

private const val HOST_CN = "api-cn.example"
private const val HOST_IO = "api-global.example"
private const val HOST_RND_CN = "staging-cn.example"
private const val HOST_RND_IO = "staging-global.example"

internal object TapMomentApi {
    // Region type 0 selects the domestic hosts
    private val host get() = if (TapMomentInternal.regionType == 0) {
        if (TapTapKit.isRND) HOST_RND_CN else HOST_CN
    } else {
        if (TapTapKit.isRND) HOST_RND_IO else HOST_IO
    }

    /**
     * lazy computes host only on first use, so a later change to regionType or isRND does not
     * change this client.
     */
    val netApi: TapHttp by lazy {
        TapHttp.newBuilder("TapMoment", "4.5.3")
            .enableAuthorization()
            .connectTimeout(10_000L)
            .writeTimeout(5_000L)
            .readTimeout(5_000L)
            .domain(host)
            .build()
    }
}
