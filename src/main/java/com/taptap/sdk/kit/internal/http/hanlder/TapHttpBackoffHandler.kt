package com.taptap.sdk.kit.internal.http.hanlder

/**
 * Exponential backoff: the wait doubles after each failed attempt, up to maxRetries retries.
 */
class TapHttpBackoffHandler(
    private val maxRetries: Int = 2,
    private val initialDelayMillis: Long = 200L,
) {
    fun delayAfter(attempt: Int): Long? =
        if (attempt <= maxRetries) initialDelayMillis shl (attempt - 1) else null
}
