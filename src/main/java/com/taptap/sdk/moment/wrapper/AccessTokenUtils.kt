/*
 * Answers the moment page's bridge calls about the signed-in account. Each method turns a token or
 * an error into a JSON string and hands it to the bridge callback. A token is serialized with
 * kotlinx.serialization; an error is an object with err set to failed and a msg. authDenied sends
 * a local broadcast instead.
 */
package com.taptap.sdk.moment.wrapper

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.api.AccessToken
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.api.TapTapAccount
import com.taptap.sdk.moment.legacy.utils.SimpleLocalBroadcastManager
import com.taptap.sdk.moment.legacy.widget.JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * The signed-in account's access token for the moment page, and signing in from it.
 */
object AccessTokenUtils {
    /**
     * Looked up on each access through ServiceManager, which caches the first implementation it
     * loads; if none is registered, the cast of null throws.
     */
    private val loginService: LoginService
        get() = ServiceManager.getService(LoginService::class.java) as LoginService

    private fun tokenJson(token: AccessToken?): String =
        if (token == null) errorJson("empty access token") else Json.encodeToString(AccessToken.serializer(), token)

    private fun errorJson(message: String): String =
        JSONObject().put("err", "failed").put("msg", message).toString()

    /**
     * Answers with the token as JSON, or an error JSON when nobody is signed in.
     */
    @JvmStatic
    fun getAccessToken(callback: WebViewJavascriptBridgeResponseCallback) {
        // No signed-in account and an account whose token is null both give the empty access token
        // error.
        callback.onResult(tokenJson(loginService.currentTapAccount?.accessToken))
    }

    @JvmStatic
    fun loginByTap(activity: Activity?, callback: WebViewJavascriptBridgeResponseCallback) {
        // Asks only for the public_profile scope. Success and failure both answer the same bridge
        // callback, so the page handles one JSON shape either way.
        loginService.loginWithScopes(activity, arrayOf("public_profile"), object : TapTapCallback<TapTapAccount> {
            override fun onSuccess(result: TapTapAccount) = callback.onResult(tokenJson(result.accessToken))

            // A null exception message becomes an empty msg instead of the text null.
            override fun onFail(exception: TapTapException) = callback.onResult(errorJson(exception.message.orEmpty()))
        })
    }

    /**
     * Tells the game that the page was refused access.
     */
    @JvmStatic
    fun authDenied(message: String, error: String) {
        // Receivers registered for this action get the message and error as a map.
        SimpleLocalBroadcastManager.getInstance().sendBroadcast(
            "auth_denied.moment.taptap.action", mapOf("message" to message, "error" to error)
        )
    }
}
