package com.taptap.sdk.moment.legacy.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The moment notices of the signed-in player.
 */
@Serializable
data class NoticeInfo(
    @SerialName("has_new")
    val hasNew: Boolean = false,
    @SerialName("unread_count")
    val unreadCount: Int = 0,
)
