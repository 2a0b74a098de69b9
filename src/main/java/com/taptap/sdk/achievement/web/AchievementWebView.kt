/*
 * Adapts the shared JavaScriptBridgeWebView's handler interface for the achievement page. The
 * final handler method wraps the bridge's response callback in a WebViewJsbResultCallback and
 * passes it to handleData. When the bridge gives no callback, handleData gets null. A subclass
 * implements only handleData.
 */
package com.taptap.sdk.achievement.web

import android.content.Context
import android.util.AttributeSet
import com.taptap.sdk.moment.legacy.widget.JavaScriptBridgeWebView

/**
 * The achievement page's web view: the shared JavaScript bridge, whose handlers are
 * WebViewJsbHandlers here.
 */
internal class AchievementWebView(context: Context, attrs: AttributeSet?) : JavaScriptBridgeWebView(context, attrs)

internal abstract class WebViewJsbHandler : JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler {
    abstract fun handleData(data: Any?, callback: WebViewJsbResultCallback?)

    final override fun handler(data: Any?, responseCallback: JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback?) {
        handleData(data, responseCallback?.let { callback -> WebViewJsbResultCallback { callback.onResult(it) } })
    }
}

internal fun interface WebViewJsbResultCallback {
    fun onResult(result: String)
}
