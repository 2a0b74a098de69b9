/*
 * Describes one module's HTTP endpoint: the module name and version sent as headers, whether
 * requests carry a bearer token, the host, and a configured OkHttp client. A module builds it once
 * through newBuilder, then creates a TapHttpRequest for each call with postJson or get.
 */
package com.taptap.sdk.kit.internal.http

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * A module's HTTP client on its host: https://<domain>, or the system property api.base.url
 * when it is set. With authorization enabled, requests carry the signed-in account's token.
 */
class TapHttp private constructor(
    internal val module: String,
    internal val version: String,
    internal val authorization: Boolean,
    private val domain: String,
    internal val client: OkHttpClient,
) {
    /**
     * Read on every request, so setting the property redirects every TapHttp at once; its value is
     * used exactly as given, with no trailing slash added.
     */
    internal val baseUrl: String get() = System.getProperty("api.base.url") ?: "https://$domain"

    fun postJson(path: String): TapHttpRequest = TapHttpRequest(this, "POST", path)

    fun get(path: String): TapHttpRequest = TapHttpRequest(this, "GET", path)

    /**
     * The constructor is internal, so code outside the module gets a Builder only through
     * newBuilder.
     */
    class Builder internal constructor(private val module: String, private val version: String) {
        private var authorization = false
        private var domain = ""
        private val client = OkHttpClient.Builder()

        fun enableAuthorization() = apply { authorization = true }

        fun connectTimeout(millis: Long) = apply { client.connectTimeout(millis, TimeUnit.MILLISECONDS) }

        fun writeTimeout(millis: Long) = apply { client.writeTimeout(millis, TimeUnit.MILLISECONDS) }

        fun readTimeout(millis: Long) = apply { client.readTimeout(millis, TimeUnit.MILLISECONDS) }

        fun domain(host: String) = apply { domain = host }

        // Each build() creates a new OkHttpClient from the same builder; a timeout that was never
        // set keeps OkHttp's 10-second default.
        fun build() = TapHttp(module, version, authorization, domain, client.build())
    }

    companion object {
        @JvmStatic
        fun newBuilder(module: String, version: String) = Builder(module, version)
    }
}
