/*
 * Checks the kit's network and layout helpers in Robolectric. setUp starts a StandInServer on a
 * free port from the data file, points the api.base.url system property at it and signs in;
 * tearDown stops it and clears the property. The achievement and notice tests go through that
 * server, and its state carries across calls within a test. callAgainst instead starts a bare
 * local HttpServer with scripted answers, to count retries and to check the response envelope and
 * decoder. The last test checks ViewSizeUtils panel sizing and Orientation.from.
 */
package com.taptap.sdk.kit

import android.view.View
import android.widget.FrameLayout
import com.sun.net.httpserver.HttpServer
import com.taptap.sdk.achievement.bean.AchievementResponse
import com.taptap.sdk.achievement.internal.TapAchievementApi
import com.taptap.sdk.achievement.internal.post
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.api.TapTapAccount
import com.taptap.sdk.moment.legacy.entity.NoticeInfo
import com.taptap.sdk.moment.model.Orientation
import com.taptap.sdk.moment.wrapper.NoticeUtils
import com.taptap.sdk.moment.wrapper.ViewSizeUtils
import com.taptap.sdk.servicemanager.ServiceManager
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class KitJobsTest {
    private lateinit var server: StandInServer
    private val login get() = ServiceManager.getService(LoginService::class.java) as LoginService

    @Before
    fun setUp() {
        TapTapKit.init(RuntimeEnvironment.getApplication())
        // Port 0 lets the system pick a free port, and baseUrl then reports the address to use.
        server = StandInServer(0, File("stubs/standin/data.json"), File("."))
        System.setProperty("api.base.url", server.baseUrl())
        login.loginWithScopes(null, emptyArray(), object : TapTapCallback<TapTapAccount> {
            override fun onSuccess(result: TapTapAccount) {}
            override fun onFail(exception: TapTapException) {}
        })
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("api.base.url")
    }

    /**
     * Collects whichever callback fires. The suspend API calls are run to completion with
     * runBlocking before either field is read.
     */
    private class Answer : TapTapCallback<AchievementResponse> {
        var response: AchievementResponse? = null
        var error: TapTapException? = null
        override fun onSuccess(result: AchievementResponse) { response = result }
        override fun onFail(exception: TapTapException) { error = exception }
    }

    private fun unlock(id: String) = Answer().also { runBlocking { TapAchievementApi.unlockAchievement(id, it) } }

    private fun increment(id: String, steps: Int) =
        Answer().also { runBlocking { TapAchievementApi.incrementSteps(id, steps, it) } }

    @Test
    fun unlockAndIncrementReachTheServerAsTheSignedInPlayer() {
        // The first unlock reports newlyUnlocked; repeating it against the same server does not.
        assertTrue(unlock("first_win").response!!.achievement.newlyUnlocked)
        assertFalse(unlock("first_win").response!!.achievement.newlyUnlocked)

        // Steps add up: 6 then 4 reaches 10, and the call that reaches 10 is the one that reports
        // the unlock.
        assertEquals(6L, increment("ten_wins", 6).response!!.achievement.currentSteps)
        val last = increment("ten_wins", 4).response!!.achievement
        assertEquals(10L, last.currentSteps)
        assertTrue(last.newlyUnlocked)
    }

    @Test
    fun anUnknownAchievementOrNoSignInFails() {
        // The server's status becomes the exception's code: 404 for an unknown id, and 401 once
        // signed out.
        assertEquals(404, unlock("no_such").error!!.code)
        login.logout()
        assertEquals(401, unlock("first_win").error!!.code)
    }

    @Test
    fun noticesComeForAKnownClientWithTheXuaInItsId() {
        val notice = runBlocking { NoticeUtils.getNoticeInfo("demo-client") }.getOrThrow()
        assertEquals(NoticeInfo(hasNew = true, unreadCount = 3), notice)
        // The recorded query holds the client id directly followed by an encoded X-UA parameter.
        assertTrue(server.lastQuery("/feed/v1/reminder-with-user").contains("demo-client&X-UA=V%3D1%26PN%3DitkMoments"))
        // An unknown client makes the Result a failure holding a TapTapException rather than
        // throwing.
        assertTrue(runBlocking { NoticeUtils.getNoticeInfo("nobody") }.exceptionOrNull() is TapTapException)
    }

    /** Runs the call against a server that answers each request with the next of the answers. */
    private fun <T> callAgainst(answers: List<Pair<Int, String>>, call: suspend () -> Result<T>): Pair<Result<T>, Int> {
        // Request n gets answers[min(n, size - 1)], so the last answer repeats for any extra
        // request. The Result is paired with the number of requests that arrived. api.base.url is
        // left pointing here until tearDown clears it.
        val requests = AtomicInteger()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            val (status, body) = answers[minOf(requests.getAndIncrement(), answers.size - 1)]
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        http.start()
        System.setProperty("api.base.url", "http://127.0.0.1:${http.address.port}")
        try {
            return runBlocking { call() } to requests.get()
        } finally {
            http.stop(0)
        }
    }

    /**
     * Builds a GET for /x with the SDK default retry and backoff and wraps it as a suspend call
     * returning a Result. The request counts below show it reaches the server named by
     * api.base.url.
     */
    private fun <T> getWith(parser: TapHttpParser<T>): suspend () -> Result<T> = {
        val request = TapHttp.newBuilder("Test", "1").domain("unused.example").build().get("/x")
        TapHttpCall(request, parser, TapHttpRetry.SdkDefault(request.backoffHandler)).enqueueResult()
    }

    @Test
    fun serverErrorsAreRetriedABoundedNumberOfTimesAndRefusalsAreNot() {
        // The parser maps the envelope's data to its n field as a string, so data {"n":1} gives
        // "1".
        val get = getWith(TapHttpParser.SdkDefaultParser { it?.get("n")?.toString() })
        val ok = 200 to """{"success":true,"data":{"n":1}}"""
        // 503 and 502 are retried and the third request gets the 200, giving success after 3
        // requests.
        assertEquals(Result.success("1") to 3, callAgainst(listOf(503 to "", 502 to "", ok), get))
        // Three 500s use up the attempts: the call fails with code 500 after 3 requests and never
        // reaches the fourth answer.
        val (failed, attempts) = callAgainst(listOf(500 to "", 500 to "", 500 to "", ok), get)
        assertEquals(500, (failed.exceptionOrNull() as TapTapException).code)
        assertEquals(3, attempts)
        // A 403 whose envelope says success false is not retried, so only one request is made.
        assertEquals(1, callAgainst(listOf(403 to """{"success":false,"data":{"msg":"denied"}}""", ok), get).second)
    }

    @Test
    fun aFailedEnvelopeIsAnErrorAndTheDecoderSkipsUnknownKeysAndYieldsNullOnBadData() {
        val get = getWith(TapHttpParser.SdkDefaultParser { it })
        // A 200 whose envelope says success false still fails, with data.msg as the exception
        // message.
        val refused = callAgainst(listOf(200 to """{"success":false,"data":{"msg":"bad token"}}"""), get).first
        assertEquals("bad token", refused.exceptionOrNull()!!.message)

        val extra = """{"success":true,"data":{"achievement":{"id":"a","current_steps":2,"extra":5}}}"""
        // The unknown extra key is skipped, and current_steps still decodes to 2.
        val decoded = callAgainst(listOf(200 to extra)) { post<AchievementResponse>("/achievement/v1/unlock") }.first
        assertEquals(2L, decoded.getOrThrow().achievement.currentSteps)
        val bad = """{"success":true,"data":{"achievement":"x"}}"""
        // When data does not fit the type, the call still succeeds but its value is null.
        assertNull(callAgainst(listOf(200 to bad)) { post<AchievementResponse>("/achievement/v1/unlock") }.first.getOrThrow())
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    fun panelsGetSixTenthsOfTheLongEdgePlus84Dp() {
        val context = RuntimeEnvironment.getApplication()
        val view = View(context).apply { layoutParams = FrameLayout.LayoutParams(10, 10) }
        // At xhdpi, 800dp is a 1600 px long edge and 84dp is 168 px. The panel therefore gets 1600
        // * 6 / 10 + 168 = 1128 px along the orientation's axis and -1 (MATCH_PARENT) across it.
        ViewSizeUtils.update(view, Orientation.PORTRAIT)
        assertEquals(1600 * 6 / 10 + 168, view.layoutParams.height)
        assertEquals(-1, view.layoutParams.width)
        // Landscape swaps the axes: the width takes the 1128 px and the height matches the parent.
        ViewSizeUtils.update(view, Orientation.LANDSCAPE)
        assertEquals(1600 * 6 / 10 + 168, view.layoutParams.width)
        assertEquals(-1, view.layoutParams.height)
        // A null view is accepted without throwing.
        ViewSizeUtils.update(null, Orientation.PORTRAIT)

        // 0 maps to landscape and 1 to portrait; any other value throws IllegalStateException.
        assertEquals(Orientation.LANDSCAPE, Orientation.from(0))
        assertEquals(Orientation.PORTRAIT, Orientation.from(1))
        assertTrue(runCatching { Orientation.from(2) }.exceptionOrNull() is IllegalStateException)
    }
}
