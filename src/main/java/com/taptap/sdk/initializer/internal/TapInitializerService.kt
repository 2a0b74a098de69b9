package com.taptap.sdk.initializer.internal

import com.taptap.sdk.achievement.internal.netApi
import com.taptap.sdk.initializer.api.service.InitializerService

/**
 * The initializer's service, found through ServiceManager: the achievement pages are on the
 * achievement module's host.
 */
class TapInitializerService : InitializerService {
    override fun getAchievementUrl(type: String): String? = "${netApi.baseUrl}/achievement/$type"
}
