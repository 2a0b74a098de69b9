/*
 * Serializable achievement record whose snake_case JSON keys map to currentSteps and
 * newlyUnlocked, with absent fields taking their defaults.
 */
package com.taptap.sdk.achievement.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AchievementInfo(
  @SerialName("current_steps")
  val currentSteps: Long = 0,
  val id: String = "",
  val name: String = "",
  @SerialName("newly_unlocked")
  val newlyUnlocked: Boolean = false
)
