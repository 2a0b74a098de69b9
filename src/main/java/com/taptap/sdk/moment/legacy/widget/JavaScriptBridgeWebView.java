/*
 * Connects page JavaScript to named native handlers. The page's messages arrive on
 * NativeBridge.send off the main thread, are parsed, and are posted to the main thread. There
 * dispatch finds the handler by name and, if the page gave a callbackId, sends the handler's
 * answer back. Native calls go out through send, which serializes a message and evaluates it in
 * the page. Handlers are registered and read on the main thread.
 */
package com.taptap.sdk.moment.legacy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.taptap.sdk.achievement.web.WebViewJavascriptBridgeMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A WebView whose page calls native handlers by name. The page sends
 * {"handlerName", "data", "callbackId"} to WebViewJavascriptBridgeNative.send; a handler's answer
 * goes back as {"responseId", "responseData"}, and callHandler sends {"handlerName", "data"},
 * both to window.WebViewJavascriptBridge._handleMessageFromNative. A handler gets an object's
 * data as a JSONObject and a string's as a String, on the main thread.
 */
public class JavaScriptBridgeWebView extends WebView {

    /**
     * The global name the page calls; it must match the page's script.
     */
    public static final String NATIVE_INTERFACE = "WebViewJavascriptBridgeNative";

    /**
     * Registration order is kept for getRegisteredHandlerNameList; registering a name again
     * replaces its handler.
     */
    private final Map<String, WebViewJavascriptBridgeHandler> handlers = new LinkedHashMap<>();

    public JavaScriptBridgeWebView(Context context) {
        this(context, null);
    }

    public JavaScriptBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without JavaScript the page can never reach the native interface.
        getSettings().setJavaScriptEnabled(true);
        // An added interface becomes visible to the page only after the next page load, so the
        // view should be built before loadUrl.
        addJavascriptInterface(new NativeBridge(), NATIVE_INTERFACE);
    }

    public void registerHandler(String name, WebViewJavascriptBridgeHandler handler) {
        handlers.put(name, handler);
    }

    public List<String> getRegisteredHandlerNameList() {
        // A copy, so callers cannot change the registry through it.
        return new ArrayList<>(handlers.keySet());
    }

    public void callHandler(String name) {
        callHandler(name, null);
    }

    public void callHandler(String name, Object data) {
        // send writes no callbackId, so the page cannot reply to a call made here.
        send(new WebViewJavascriptBridgeMessage(data, null, name, null, null));
    }

    private void send(WebViewJavascriptBridgeMessage message) {
        // putOpt skips null values, so callHandler("x") sends only {"handlerName":"x"}.
        JSONObject json = new JSONObject();
        try {
            json.putOpt("handlerName", message.getHandlerName());
            json.putOpt("data", message.getData());
            json.putOpt("responseId", message.getResponseId());
            json.putOpt("responseData", message.getResponseData());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // quote wraps the JSON as an escaped JS string literal, so the page's function receives a
        // string to parse. The guard makes the call do nothing when the page has not defined the
        // bridge. evaluateJavascript must run on the main thread, which applies to callHandler and
        // to a handler's onResult.
        evaluateJavascript("window.WebViewJavascriptBridge && window.WebViewJavascriptBridge._handleMessageFromNative("
                + JSONObject.quote(json.toString()) + ");", null);
    }

    private void dispatch(WebViewJavascriptBridgeMessage message) {
        WebViewJavascriptBridgeHandler handler = handlers.get(message.getHandlerName());
        // A message for an unregistered name is dropped, and the page's callback is never
        // answered.
        if (handler == null) {
            return;
        }
        final String callbackId = message.getCallbackId();
        handler.handler(message.getData(), new WebViewJavascriptBridgeResponseCallback() {
            @Override
            public void onResult(Object data) {
                // A page message without a callbackId gets no reply, even when the handler
                // answers.
                if (callbackId != null) {
                    // The reply's responseId is the page's callbackId, which lets the page match
                    // it to its pending call.
                    send(new WebViewJavascriptBridgeMessage(null, null, null, callbackId, data));
                }
            }
        });
    }

    /**
     * What the page reaches as WebViewJavascriptBridgeNative.
     */
    public class NativeBridge {

        /**
         * JavascriptInterface methods run on a WebView background thread, so the parsed message is
         * posted to the main thread before any handler is touched.
         */
        @JavascriptInterface
        public void send(String messageJson) {
            try {
                JSONObject json = new JSONObject(messageJson);
                final WebViewJavascriptBridgeMessage message = new WebViewJavascriptBridgeMessage(
                        json.opt("data"), json.optString("callbackId", null), json.optString("handlerName", null), null, null);
                post(new Runnable() {
                    @Override
                    public void run() {
                        dispatch(message);
                    }
                });
            } catch (JSONException e) {
                // Malformed JSON from the page is logged and dropped.
                e.printStackTrace();
            }
        }
    }

    public interface WebViewJavascriptBridgeHandler {
        void handler(Object data, WebViewJavascriptBridgeResponseCallback responseCallback);
    }

    public interface WebViewJavascriptBridgeResponseCallback {
        void onResult(Object data);
    }
}
