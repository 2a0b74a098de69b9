/*
 * Pairs an error code with its message, defaulting the code to -1.
 */
package com.taptap.sdk.achievement

internal data class TapAchievementError(
  val errorCode: Int = -1,
  val errorMessage: String = ""
)
