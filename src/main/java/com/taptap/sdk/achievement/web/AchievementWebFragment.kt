/*
 * Shows the achievement web page in a full-screen dialog with no title, with a close button. After
 * the layout is inflated, onViewCreated finds the web view, loads the achievement URL with the
 * current orientation added, applies web settings and registers a bridge handler named
 * getCommonParams. That handler answers the page with SDK headers, client credentials, the access
 * token and the device ID as one JSON string. onStart stretches the dialog window to fill the
 * screen on a transparent background, and orientation changes move the close button's margins. The
 * login and initializer services are looked up lazily through ServiceManager the first time they
 * are used.
 */
package com.taptap.sdk.achievement.web

import android.app.Dialog
import android.app.DialogFragment
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import com.taptap.sdk.achievement.R
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.achievement.internal.logInfo
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

internal class AchievementWebFragment : DialogFragment() {
    /**
     * Null until onViewCreated finds it, and every use goes through a safe call, so if the view is
     * missing the setup is skipped without an error.
     */
    private var webView: AchievementWebView? = null
    private var closeIcon: ImageView? = null

    /**
     * Resolved on the first getCommonParams request; the non-null cast throws if the lookup
     * returns null or another type.
     */
    private val loginService: LoginService by lazy {
        ServiceManager.getService(LoginService::class.java) as LoginService
    }

    /**
     * Resolved on the first initWebView call, when the page URL is needed.
     */
    private val initializerService: InitializerService by lazy {
        ServiceManager.getService(InitializerService::class.java) as InitializerService
    }

    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater?.inflate(R.layout.fragment_achievement_web, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val d = super.onCreateDialog(savedInstanceState)
        // The title must be removed before the dialog gets its content, so it is done here on the
        // new dialog, before the fragment's view is attached.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return d
    }

    @Deprecated("Deprecated in Java")
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        webView = view?.findViewById(R.id.achv_web_webview)

        initWebView()
        initJsb()

        view?.findViewById<ImageView>(R.id.achv_web_close)?.let {
            closeIcon = it
            // Dismissing with state loss allowed means a tap after the state is saved does not
            // throw.
            it.setOnClickListener { dismissAllowingStateLoss() }
        }
    }

    private fun initWebView() {
        // If no URL comes back, nothing is loaded, but the settings below are still applied.
        // Portrait adds layoutOrientation=portrait; every other orientation value, undefined
        // included, adds landscape.
        initializerService.getAchievementUrl("webview")
            ?.let { base ->
                Uri.parse(base).buildUpon().appendQueryParameter(
                    "layoutOrientation",
                    if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        "portrait"
                    } else {
                        "landscape"
                    }
                ).build()
            }?.let { webView?.loadUrl(it.toString()) }

        webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView?.settings?.apply {
            domStorageEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            setUseWideViewPort(true)
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false
            allowFileAccess = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // The bridge handler registered in initJsb needs JavaScript to be on.
            setJavaScriptEnabled(true)
            loadWithOverviewMode = true
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            // Accepts third-party cookies for this web view only, not as a global setting.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        }
    }

    private fun initJsb() {
        // This setting applies to every WebView in the process. It is on only when the host app is
        // built debuggable.
        WebView.setWebContentsDebuggingEnabled(
            (TapTapKit.getContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )
        webView?.registerHandler("getCommonParams", object : WebViewJsbHandler() {
            override fun handleData(data: Any?, callback: WebViewJsbResultCallback?) {

                val result = JSONObject()
                result.put("User-Agent", PlatformXUA.getTrackUA())
                result.put("X-Tap-Platform", "Android")
                result.put("X-Tap-SDK-Module", "TapAchievement")
                result.put("X-Tap-SDK-Module-Version", "4.5.3")
                result.put("X-Tap-SDK-Artifact", "Android")
                result.put("clientId", TapAchievementInternal.clientId)
                result.put("clientToken", TapAchievementInternal.clientToken)

                // With no account or no token, an error JSON string (err failed, msg "empty access
                // token") is sent in this field. Otherwise the token is encoded as JSON text, so
                // the page has to parse the field in both cases.
                val accessToken: String = loginService.currentTapAccount?.accessToken.let {
                    if (it == null) {
                        errResponse2Json("failed", "empty access token")
                    } else {
                        Json.Default.encodeToString(it)
                    }
                }

                result.put("accessToken", accessToken)

                val deviceID = TapIdentifierUtil.getDeviceId(TapTapKit.getContext())

                // A null device ID is sent as an empty string, so the key is always there.
                result.put("X-Tap-Device-Id", deviceID.orEmpty())

                logInfo("jsb getCommonParams")
                // With no callback the result is built and then dropped.
                callback?.onResult(result.toString())
            }
        })
    }

    @Deprecated("Deprecated in Java")
    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // The attributes are edited and then assigned back, because the window only applies
            // new layout parameters when they are set again.
            val params = attributes
            setBackgroundDrawableResource(android.R.color.transparent)
            // 开启硬件加速
            setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            )
            // Sizing is done in onStart because the dialog window exists only by then.
            // MATCH_PARENT in both directions makes the dialog full-screen.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            attributes = params
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape gives margins of 20 on top and 40 on the right, and any other orientation
        // gives 16 and 16. These change only when the icon sits in a FrameLayout.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 更改成横屏
            closeIcon?.let { icon ->
                val params = icon.layoutParams as? FrameLayout.LayoutParams
                params?.topMargin = 20f.toPx()
                params?.rightMargin = 40f.toPx()
                icon.layoutParams = params
            }
        } else {
            // 更改成竖屏
            closeIcon?.let { icon ->
                val params = icon.layoutParams as? FrameLayout.LayoutParams
                params?.topMargin = 16f.toPx()
                params?.rightMargin = 16f.toPx()
                icon.layoutParams = params
            }

        }
    }

    /**
     * Builds a small JSON object from the two strings, and if that fails it prints the trace and
     * returns "{}".
     */
    private fun errResponse2Json(err: String, msg: String) =
        try {
            val result = JSONObject()
            result.put("err", err)
            result.put("msg", msg)
            result.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            "{}"
        }
}
