/*
 * Drives AchievementWebFragment in Robolectric the way its web page would. Setup shows the
 * fragment with a client id and token set. The tests then call getCommonParams through the
 * JavaScript bridge and read the answer from the last script the view evaluated, because the
 * native side replies by calling _handleMessageFromNative with a quoted JSON message. The first
 * test also checks the loaded URL, that no log line holds a token or device id, the close icon's
 * margins per orientation and dismissal on click. The second checks the error token given when
 * signed out.
 */
package com.taptap.sdk.achievement.web

import android.app.Activity
import android.content.res.Configuration
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import com.taptap.sdk.achievement.R
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.api.TapTapAccount
import com.taptap.sdk.moment.legacy.widget.JavaScriptBridgeWebView
import com.taptap.sdk.servicemanager.ServiceManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AchievementWebFragmentTest {
    private val login get() = ServiceManager.getService(LoginService::class.java) as LoginService
    private lateinit var fragment: AchievementWebFragment
    private lateinit var webView: AchievementWebView

    @Before
    fun show() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TapTapKit.init(activity)
        TapAchievementInternal.clientId = "demo-client"
        TapAchievementInternal.clientToken = "client-token"
        fragment = AchievementWebFragment()
        // This is the platform fragment manager. Transactions are flushed and the main looper
        // idled so the view exists and the page load has run before findViewById.
        fragment.show(activity.fragmentManager, "achievement")
        activity.fragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
        webView = fragment.view!!.findViewById(R.id.achv_web_webview)
    }

    /** Plays the page's part: calls getCommonParams and reads the answer sent back to the page. */
    private fun commonParams(): JSONObject {
        val bridge = shadowOf(webView).getJavascriptInterface(JavaScriptBridgeWebView.NATIVE_INTERFACE)
            as JavaScriptBridgeWebView.NativeBridge
        bridge.send("""{"handlerName":"getCommonParams","callbackId":"cb1"}""")
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(webView).lastEvaluatedJavascript
        // The evaluated script carries the message as a quoted JSON string literal. Wrapping it as
        // the value of key m lets JSONObject unquote it, and the inner string is then parsed as
        // the message itself.
        val message = JSONObject(JSONObject("{\"m\":" + js.substringAfter("_handleMessageFromNative(").substringBeforeLast(");") + "}").getString("m"))
        assertEquals("cb1", message.getString("responseId"))
        return JSONObject(message.getString("responseData"))
    }

    @Test
    fun showsThePageAnswersCommonParamsClosesAndMovesTheIconOnRotation() {
        // Before any rotation, the page URL carries layoutOrientation=portrait.
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/achievement/webview?layoutOrientation=portrait"))
        // Signs in with no activity and no scopes and ignores the callback. The reads of
        // currentTapAccount below rely on the account being present once this call returns.
        login.loginWithScopes(null, emptyArray(), object : TapTapCallback<TapTapAccount> {
            override fun onSuccess(result: TapTapAccount) {}
            override fun onFail(exception: TapTapException) {}
        })
        val params = commonParams()
        assertEquals("demo-client", params.getString("clientId"))
        assertEquals("client-token", params.getString("clientToken"))
        // accessToken is itself a JSON string, whose access_token must equal the signed-in
        // account's token.
        assertEquals(login.currentTapAccount!!.accessToken.accessToken,
            JSONObject(params.getString("accessToken")).getString("access_token"))
        assertTrue(params.getString("X-Tap-Device-Id").isNotEmpty())
        assertEquals("TapAchievement", params.getString("X-Tap-SDK-Module"))
        val secrets = listOf("client-token", login.currentTapAccount!!.accessToken.accessToken, params.getString("X-Tap-Device-Id"))
        // No captured log message may contain any of the three values: client token, access token
        // or device id.
        assertTrue(ShadowLog.getLogs().none { log -> secrets.any { it in log.msg } })

        val close = fragment.view!!.findViewById<ImageView>(R.id.achv_web_close)
        // Landscape puts the close icon at top margin 20 and right margin 40; portrait puts it
        // back at 16 and 16.
        fragment.onConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        (close.layoutParams as FrameLayout.LayoutParams).let { assertEquals(20 to 40, it.topMargin to it.rightMargin) }
        fragment.onConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        (close.layoutParams as FrameLayout.LayoutParams).let { assertEquals(16 to 16, it.topMargin to it.rightMargin) }

        close.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After the looper runs, clicking close has removed the fragment.
        assertFalse(fragment.isAdded)
    }

    @Test
    fun signedOutTheAccessTokenIsTheErrorJson() {
        login.logout()
        val token = JSONObject(commonParams().getString("accessToken"))
        // When signed out, accessToken is an error object with err failed and msg empty access
        // token rather than a token.
        assertEquals("failed", token.getString("err"))
        assertEquals("empty access token", token.getString("msg"))
    }
}
