/*
 * Collects a request's query parameters, extra headers and optional JSON body, then turns them
 * into one blocking OkHttp call in execute. TapHttpCall calls execute once per attempt, so the
 * settings stay on the request across retries.
 */
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.http.hanlder.TapHttpBackoffHandler
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * One request of a TapHttp: its query, headers and JSON body, and how failed attempts back off.
 */
class TapHttpRequest internal constructor(
    private val http: TapHttp,
    private val method: String,
    private val path: String,
) {
    /**
     * TapHttpCall does not read this; its backoff comes from the TapHttpRetry it is given.
     */
    val backoffHandler = TapHttpBackoffHandler()
    /**
     * LinkedHashMap keeps insertion order, so parameters appear in the URL in the order they were
     * added; adding a key again replaces its value.
     */
    private val query = LinkedHashMap<String, String>()
    private val headers = LinkedHashMap<String, String>()
    private var body: JSONObject? = null

    fun addQuery(key: String, value: String) = apply { query[key] = value }

    fun setQuery(map: Map<String, String>) = apply { query.clear(); query.putAll(map) }

    fun setHeaders(map: Map<String, String>) = apply { headers.clear(); headers.putAll(map) }

    fun addBody(json: JSONObject) = apply { body = json }

    internal fun execute(): Response {
        val url = (http.baseUrl + path).toHttpUrl().newBuilder()
        query.forEach { url.addQueryParameter(it.key, it.value) }
        val request = Request.Builder().url(url.build())
            .header("X-Tap-SDK-Module", http.module)
            .header("X-Tap-SDK-Module-Version", http.version)
        // header() replaces a header, so a caller header with a module header's name overrides it.
        headers.forEach { request.header(it.key, it.value) }
        // The token is read at send time, so each attempt, retries included, uses the account
        // signed in at that moment. With no login service or no account, the request goes out
        // without Authorization. When a token exists, it replaces any Authorization header the
        // caller set.
        if (http.authorization) {
            val token = (ServiceManager.getService(LoginService::class.java) as? LoginService)
                ?.currentTapAccount?.accessToken
            if (token != null) request.header("Authorization", "Bearer ${token.accessToken}")
        }
        if (method == "POST") {
            // A POST with no body sends "{}"; any other method is left as OkHttp's default GET.
            request.post((body ?: JSONObject()).toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        }
        return http.client.newCall(request.build()).execute()
    }
}
