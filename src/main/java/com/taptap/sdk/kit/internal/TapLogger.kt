/*
 * Logs errors under the caller's tag. When no message is given, the throwable's message is used,
 * or "" when neither exists.
 */
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    @JvmStatic
    fun loge(tag: String, message: String? = null, throwable: Throwable? = null) {
        Log.e(tag, message ?: throwable?.message.orEmpty(), throwable)
    }
}
