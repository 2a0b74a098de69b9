package com.taptap.sdk.achievement.internal

import android.util.Log

/**
 * The achievement module's settings: the region (1 for overseas) and the game's client.
 */
internal object TapAchievementInternal {
    var regionType: Int = 0
    var clientId: String = ""
    var clientToken: String = ""
}

internal fun logInfo(message: String) {
    Log.i("TapAchievement", message)
}
