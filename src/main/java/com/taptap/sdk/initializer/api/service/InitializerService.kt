package com.taptap.sdk.initializer.api.service

interface InitializerService {
    /**
     * The address of the achievement page of the given type, or null when there is none.
     */
    fun getAchievementUrl(type: String): String?
}
