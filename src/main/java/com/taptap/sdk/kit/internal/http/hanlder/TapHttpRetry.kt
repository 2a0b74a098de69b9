package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.exception.TapTapException

interface TapHttpRetry {
    /**
     * The wait in ms before the next attempt after the given failed one (counted from 1), or
     * null to give up.
     */
    fun retryDelay(attempt: Int, error: TapTapException): Long?

    /**
     * Retries a failed connection or a server error (5xx) as the backoff handler says; an
     * answer that refuses the request (4xx) is final.
     */
    class SdkDefault(private val backoffHandler: TapHttpBackoffHandler) : TapHttpRetry {
        override fun retryDelay(attempt: Int, error: TapTapException): Long? =
            if (error.code < 400 || error.code >= 500) backoffHandler.delayAfter(attempt) else null
    }
}
