/*
 * Fetches reminder notice data for a client id with a GET to /feed/v1/reminder-with-user and
 * decodes the JSON body into a NoticeInfo. getNoticeInfo builds an X-UA string from the region, a
 * fixed version and the default locale, then appends it to the client_id query value. The request
 * runs through the kit's default parser and retry policy. A null body, or one that fails to
 * decode, makes the parser return null and logs the decode error.
 */
package com.taptap.sdk.moment.wrapper

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.moment.TapMomentApi
import com.taptap.sdk.moment.TapMomentInternal
import com.taptap.sdk.moment.legacy.entity.NoticeInfo
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale
import kotlinx.serialization.json.decodeFromJsonElement

internal class NoticeUtils private constructor() {
    companion object {
        /**
         * Joins the agent fields into one query-style string, then URL-encodes all of it, so its &
         * and = signs are escaped and stay inside a single value.
         */
        @Throws(UnsupportedEncodingException::class)
        private fun encodeXua(): String {
            val sb = StringBuilder()
            sb.append("V=1&PN=")
            // Region type 0 selects one package name; any other region value selects the other.
            sb.append(if (TapMomentInternal.regionType == 0) "itkMoments" else "itkMomentsIntl")
            sb.append("&VN_CODE=405030000&VN=4.5.3")
            sb.append("&LANG=").append(Locale.getDefault().language)
            sb.append("&LOC=").append(Locale.getDefault().country)
            return URLEncoder.encode(sb.toString(), "UTF-8")
        }

        suspend fun getNoticeInfo(
            clientId: String,
        ): Result<NoticeInfo?> {
            var xua = ""
            try {
                // If encoding throws, xua stays empty and the request carries only the client id.
                xua = "&X-UA=" + encodeXua()
            } catch (ignored: UnsupportedEncodingException) {
            }
            // The X-UA text is glued onto client_id's value rather than sent as its own key.
            val queryMap = mapOf(
                "client_id" to clientId + xua
            )
            val headerMap = emptyMap<String, String>()

            val param = TapMomentApi.netApi.get("/feed/v1/reminder-with-user")
                .setQuery(queryMap).setHeaders(headerMap)

            val call = TapHttpCall(
                param,
                TapHttpParser.SdkDefaultParser {
                    try {
                        if (it != null) TapJson.json.decodeFromJsonElement<NoticeInfo?>(it) else null
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                },
                TapHttpRetry.SdkDefault(param.backoffHandler)
            )
            // The call's Result is returned as the caller's own result.
            return call.enqueueResult()
        }
    }
}
