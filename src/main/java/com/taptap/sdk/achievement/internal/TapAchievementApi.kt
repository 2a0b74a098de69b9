package com.taptap.sdk.achievement.internal

import com.taptap.sdk.achievement.bean.AchievementResponse
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

object TapAchievementApi {
    suspend fun unlockAchievement(achievementId: String, callback: TapTapCallback<AchievementResponse>) {
        // The request result is delivered only through the callback; this function never throws
        // for a failed request.
        val result = post<AchievementResponse>("/achievement/v1/unlock", bodyMap = mutableMapOf("achievement_id" to achievementId))
        result.onSuccess { resp ->
            callback.onSuccess(resp)
        }.onFailure { e ->
            val err = if (e is TapTapException) e else TapTapException(e.message ?: "unlock error")
            callback.onFail(err)
        }
    }

    suspend fun incrementSteps(
        achievementId: String,
        steps: Int = 0,
        callback: TapTapCallback<AchievementResponse>
    ) {
        // Steps defaults to 0 and is sent as given, so the server receives the count even when the
        // caller omits it.
        val result = post<AchievementResponse>("/achievement/v1/increment", bodyMap = mutableMapOf("achievement_id" to achievementId, "steps" to steps))
        result.onSuccess { resp ->
            callback.onSuccess(resp)
        }.onFailure { e ->
            val err = if (e is TapTapException) e else TapTapException(e.message ?: "increment error")
            callback.onFail(err)
        }
    }
}
