package com.taptap.sdk.moment

/**
 * The moment module's settings: the region (0 for the domestic one).
 */
object TapMomentInternal {
    var regionType: Int = 0
}
