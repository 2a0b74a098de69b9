package com.taptap.sdk.kit.internal.utils

import android.os.Build
import java.util.Locale

object PlatformXUA {
    /**
     * The SDK's user agent: product, version, language, platform and device.
     */
    @JvmStatic
    fun getTrackUA(): String =
        "V=1&PN=TapSDK&VN_CODE=405030000&VN=4.5.3&LANG=${Locale.getDefault().language}" +
            "&LOC=${Locale.getDefault().country}&PLT=Android&DEB=${Build.MANUFACTURER}" +
            "&DEM=${Build.MODEL}&OSV=${Build.VERSION.RELEASE}"
}
