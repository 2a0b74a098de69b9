package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads an answer's body. The SDK's answers come in an envelope:
 * {"success": true, "data": {...}}, or {"success": false, "data": {"code": .., "msg": ..}}.
 */
interface TapHttpParser<T> {
    fun parse(body: String): T?

    /**
     * Hands the data object of a successful envelope to the block; a failed one is an error.
     */
    class SdkDefaultParser<T>(private val block: (JsonObject?) -> T?) : TapHttpParser<T> {
        override fun parse(body: String): T? {
            val envelope = try {
                TapJson.json.parseToJsonElement(body).jsonObject
            } catch (e: Exception) {
                throw TapTapException("malformed answer: ${e.message}")
            }
            if (envelope["success"]?.jsonPrimitive?.booleanOrNull != true) throw errorOf(body, -1)
            return block(envelope["data"] as? JsonObject)
        }
    }

    companion object {
        /**
         * The error that an answer's envelope describes, with the answer's HTTP status.
         */
        internal fun errorOf(body: String, status: Int): TapTapException {
            val message = try {
                val data = TapJson.json.parseToJsonElement(body).jsonObject["data"]?.jsonObject
                (data?.get("msg") ?: data?.get("error_description"))?.jsonPrimitive?.contentOrNull
            } catch (e: Exception) {
                null
            }
            return TapTapException(message ?: "HTTP $status", status)
        }
    }
}
