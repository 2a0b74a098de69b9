/*
 * Receives achievement outcomes: a success code with an optional result, or failure details.
 */
package com.taptap.sdk.achievement

interface TapAchievementCallback {
  /**
   * succcess 不包含 achievementId，其实已经包括
   */
  fun onAchievementSuccess(
    code: Int,
    result: TapTapAchievementResult? = null
  )

  fun onAchievementFailure(
    achievementId: String = "",
    errorCode: Int,
    errorMessage: String
  )
}
