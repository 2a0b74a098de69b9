/*
 * Holds one bridge message: handler name, payload, callback ID and response ID with its data.
 */
package com.taptap.sdk.achievement.web

internal data class WebViewJavascriptBridgeMessage(
    var data: Any? = null,
    var callbackId: String? = null,
    var handlerName: String? = null,
    var responseId: String? = null,
    var responseData: Any? = null,
)
