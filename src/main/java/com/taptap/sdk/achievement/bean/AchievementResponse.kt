package com.taptap.sdk.achievement.bean

import kotlinx.serialization.Serializable

/**
 * The achievement server's answer to unlock and increment.
 */
@Serializable
data class AchievementResponse(
  val achievement: AchievementInfo = AchievementInfo()
)
