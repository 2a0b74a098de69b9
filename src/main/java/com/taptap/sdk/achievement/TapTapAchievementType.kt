/*
 * The achievement types. NORMAL is the only one.
 */
package com.taptap.sdk.achievement

enum class TapTapAchievementType {
  NORMAL
}
