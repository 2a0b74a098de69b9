/*
 * Sends achievement unlock and step-increment requests and reports each outcome through a
 * TapTapCallback. TapAchievementApi builds a body map and passes it to post, which sends a JSON
 * request through the lazily built netApi client. The request uses the SDK's default parser and
 * retry handler, and the resulting Result is mapped to onSuccess or onFail. The host is read only
 * once, when netApi is first built, so TapAchievementInternal.regionType and TapTapKit.isRND must
 * be set before the first request.
 */
package com.taptap.sdk.achievement.internal

import com.taptap.sdk.achievement.bean.AchievementResponse
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import org.json.JSONObject

private const val HOST_CN = "api-cn.example"
private const val HOST_IO = "api-global.example"
private const val HOST_RND_CN = "staging-cn.example"
private const val HOST_RND_IO = "staging-global.example"

// Region type 1 selects the overseas hosts
internal val host get() = if (TapAchievementInternal.regionType == 1) {
    if (TapTapKit.isRND) HOST_RND_IO else HOST_IO
} else {
    if (TapTapKit.isRND) HOST_RND_CN else HOST_CN
}

/**
 * SupervisorJob keeps one failed child coroutine from cancelling its siblings, and the work runs
 * on the IO dispatcher.
 */
internal val achievementScope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

internal val netApi: TapHttp by lazy {
    TapHttp.newBuilder("TapMoment", "4.5.3")
        .enableAuthorization()
        .connectTimeout(10_000L)
        .writeTimeout(5_000L)
        .readTimeout(5_000L)
        .domain(host)
        .build()
}

/**
 * Because T is reified, serializer<T?>() can resolve the response decoder at each call site; the
 * returned Result is whatever enqueueResult reports.
 */
internal suspend inline fun <reified T> post(
    path: String,
    queryMap: Map<String, String> = mutableMapOf(),
    bodyMap: Map<String, Any> = mutableMapOf(),
): Result<T> {
    val param = netApi.postJson(path)
    queryMap.forEach { param.addQuery(it.key, it.value) }
    // An empty bodyMap sends no body at all, rather than an empty JSON object.
    if (bodyMap.isNotEmpty()) {
        val obj = JSONObject()
        bodyMap.forEach { obj.put(it.key, it.value) }
        param.addBody(obj)
    }
    // Decoding failures are logged and yield a null value
    val call = TapHttpCall<T>(
        param,
        TapHttpParser.SdkDefaultParser<T> { obj: JsonObject? ->
            var value: T? = null
            try {
                if (obj != null) {
                    val json = TapJson.json
                    value = json.decodeFromJsonElement(json.serializersModule.serializer<T?>(), obj)
                }
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
            }
            value
        },
        TapHttpRetry.SdkDefault(param.backoffHandler)
    )
    return call.enqueueResult()
}

object TapAchievementApi {
    suspend fun unlockAchievement(achievementId: String, callback: TapTapCallback<AchievementResponse>) {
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
        // Each map value goes into the JSONObject unchanged, so steps is sent as a JSON number.
        val result = post<AchievementResponse>("/achievement/v1/increment", bodyMap = mutableMapOf("achievement_id" to achievementId, "steps" to steps))
        result.onSuccess { resp ->
            callback.onSuccess(resp)
        }.onFailure { e ->
            val err = if (e is TapTapException) e else TapTapException(e.message ?: "increment error")
            callback.onFail(err)
        }
    }
}
