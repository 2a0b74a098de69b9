/*
 * Runs a TapHttpRequest on the IO dispatcher and loops over attempts. A 2xx answer goes to the
 * parser and ends the loop. A non-2xx answer or an IOException becomes a TapTapException, and the
 * TapHttpRetry then either gives a wait before the next attempt or ends the call with that error.
 */
package com.taptap.sdk.kit.internal.http.call

import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapHttpRequest
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Runs the request off the main thread, retrying as the retry policy says, and gives the parser's
 * value of a successful answer or a TapTapException.
 */
class TapHttpCall<T>(
    private val request: TapHttpRequest,
    private val parser: TapHttpParser<T>,
    private val retry: TapHttpRetry,
) {
    /**
     * withContext suspends the caller until every attempt is finished, while the blocking network
     * calls run on IO threads.
     */
    suspend fun enqueueResult(): Result<T> = withContext(Dispatchers.IO) { attempts() }

    private suspend fun attempts(): Result<T> {
        var attempt = 0
        while (true) {
            attempt++
            val error = try {
                // use closes the response on every path, including the early return.
                request.execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (response.isSuccessful) {
                        @Suppress("UNCHECKED_CAST")
                        return runCatching { parser.parse(body) as T }
                    }
                    // The error keeps the HTTP status, so the retry policy can tell 4xx from 5xx.
                    TapHttpParser.errorOf(body, response.code)
                }
            } catch (e: IOException) {
                // A connection failure has code -1, which SdkDefault treats as retryable.
                // Exceptions other than IOException leave enqueueResult instead of becoming a
                // Result.
                TapTapException(e.message ?: "network error")
            }
            // With SdkDefault over a default TapHttpBackoffHandler, attempt 1 waits 200 ms,
            // attempt 2 waits 400 ms, and attempt 3 returns null, so there are three attempts in
            // all.
            val wait = retry.retryDelay(attempt, error) ?: return Result.failure(error)
            delay(wait)
        }
    }
}
