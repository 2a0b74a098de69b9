/*
 * Describes one achievement's outcome; the type defaults to NORMAL and the step count to zero.
 */
package com.taptap.sdk.achievement

data class TapTapAchievementResult(
  val achievementId: String,
  val achievementName: String,
  val achievementType: TapTapAchievementType = TapTapAchievementType.NORMAL,
  val currentSteps: Long = 0L
)
