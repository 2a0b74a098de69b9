/*
 * Runs one Robolectric test that uses the ad, login, achievement and moment modules the way a
 * caller would. It first starts a StandInServer and sets its base URL as the api.base.url
 * property, which ApiClient reads on each request. It then builds an activity and hands its
 * application context to AppContextHolder and TapTapKit. With that in place it waits for the OAID,
 * fetches the ad configuration, signs in, unlocks an achievement, shows the moment and achievement
 * dialogs, and prints what their web views loaded. The server is stopped in the finally block even
 * when a step throws.
 */
package com.example.plugin

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import com.tapsdk.tapad.AppContextHolder
import com.tapsdk.tapad.TapAdConfig
import com.tapsdk.tapad.support.AdConfigManager
import com.tapsdk.tapad.support.OaidManager
import com.taptap.sdk.achievement.R as AchievementR
import com.taptap.sdk.achievement.bean.AchievementResponse
import com.taptap.sdk.achievement.internal.TapAchievementApi
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.achievement.web.AchievementWebFragment
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.api.TapTapAccount
import com.taptap.sdk.moment.R as MomentR
import com.taptap.sdk.moment.legacy.widget.dialog.MomentDialog
import com.taptap.sdk.servicemanager.ServiceManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * A caller's typical use of the ad, achievement and moment modules, under Robolectric, against
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    @Test
    fun run() {
        val server = StandInServer(0, File("stubs/standin/data.json"), File("."))
        // ApiClient reads this property on every call, so it only has to be set before the first
        // request, here the configuration fetch.
        System.setProperty("api.base.url", server.baseUrl())
        try {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // The ad code reads this static field directly, VideoCacheFiles for its cache folder
            // among others, so it must be set before any of that runs.
            AppContextHolder.appContext = activity.applicationContext
            TapTapKit.init(activity)

            // The device's OAID SDK reports this device's id.
            Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "9f0e6c1d-example")
            OaidManager.getInstance().prefetchOaid()
            // The wait is capped at 5000 ms and polls every 20 ms, so at most about 250 checks. If
            // the OAID never arrives, the loop ends at the deadline and null is printed.
            val end = System.currentTimeMillis() + 5000
            while (OaidManager.getInstance().oaid == null && System.currentTimeMillis() < end) Thread.sleep(20)
            println("OAID: ${OaidManager.getInstance().oaid}")

            val config = AdConfigManager.getInstance()
            // blockingFirst waits for the first emitted result, so the configuration fields read
            // on the next line are already filled. TapAdConfig(1000) sets the media id to 1000.
            config.fetchConfigAsync(TapAdConfig(1000)).blockingFirst()
            println("Ad configuration: splash timeout ${config.splashTimeoutMillis} ms, default images " +
                "${config.horizontalDefaultImageUrl} and ${config.verticalDefaultImageUrl}")

            val login = ServiceManager.getService(LoginService::class.java) as LoginService
            login.loginWithScopes(activity, arrayOf("public_profile"), object : TapTapCallback<TapTapAccount> {
                override fun onSuccess(result: TapTapAccount) = println("Signed in: ${result.name}")
                override fun onFail(exception: TapTapException) = println("Sign-in failed: ${exception.message}")
            })
            // runBlocking holds this thread until the block returns, so the unlock call has
            // finished before the dialogs are built.
            runBlocking {
                TapAchievementApi.unlockAchievement("first_win", object : TapTapCallback<AchievementResponse> {
                    override fun onSuccess(result: AchievementResponse) = println("Achievement unlocked: ${result.achievement}")
                    override fun onFail(exception: TapTapException) = println("Achievement failed: ${exception.message}")
                })
            }

            val moment = MomentDialog()
            // The arguments go in before show, while the fragment is not yet attached.
            moment.arguments = Bundle().apply {
                putString("client_id", "demo-client")
                putString("url_extra", "feed")
            }
            moment.show(activity.fragmentManager, "moment")
            // The achievement module's client id is set before its page fragment is created and
            // shown.
            TapAchievementInternal.clientId = "demo-client"
            val achievements = AchievementWebFragment()
            achievements.show(activity.fragmentManager, "achievements")
            // Committing the pending show transactions and then idling the main looper runs the
            // queued work. Without these steps the dialogs might not be showing yet, their views
            // could still be null, and the !! below would throw.
            activity.fragmentManager.executePendingTransactions()
            shadowOf(Looper.getMainLooper()).idle()
            // lastLoadedUrl is the last URL the shadowed WebView was asked to load, or null if it
            // was asked to load none.
            println("Moment dialog shown: ${moment.dialog.isShowing}, page " +
                shadowOf(moment.view!!.findViewById<android.webkit.WebView>(MomentR.id.webview)).lastLoadedUrl)
            println("Achievement page shown: ${achievements.dialog.isShowing}, page " +
                shadowOf(achievements.view!!.findViewById<android.webkit.WebView>(AchievementR.id.achv_web_webview)).lastLoadedUrl)
        } finally {
            server.stop()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Lets the test run from a plain main: each failure's stack trace is printed and the
            // exit code is 0 only when every test passed.
            val result = JUnitCore.runClasses(LibraryExample::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
