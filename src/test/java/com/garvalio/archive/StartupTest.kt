/*
 * Launches the app from its launcher intent against a fresh local backend and checks the start-up
 * chain. It covers logging in versus validating a stored token, the requests that follow login,
 * and the pre-ad page that needs three watched videos before it opens home. It also covers that
 * page's cool-down toast and the cached device box id. startAndWaitForChain is the common entry:
 * it returns once the server has logged a behaviour and all three post-login requests.
 */
package com.garvalio.archive

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import com.cssky.adadapter.AdManager
import com.garvalio.archive.ad1.support.SpUtil
import com.garvalio.archive.common.DeviceIDManager
import com.garvalio.archive.data.repository.UserRepository
import com.garvalio.archive.ui.activity.SplashAdsActivity
import com.garvalio.archive.ui.main.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The start-up chain and the pre-ad page, from the launcher on the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {

    /**
     * A new server is started for each test instance. startBackend also clears the box id, the
     * oaid and the ad manager state left by earlier tests.
     */
    private val server = TestSupport.startBackend()
    private val app = TestSupport.app

    @After
    fun tearDown() = server.stop()

    private fun startAndWaitForChain(): Activity {
        val activity = TestSupport.launchApp().get()
        // openApp, findUserInfo, balance and the behaviour run in parallel after login.
        TestSupport.waitFor {
            // These calls run in parallel, so the wait checks that all of them are present, not
            // the order they came in.
            server.behaviors.isNotEmpty() && server.requests.containsAll(listOf("system/openApp", "user/findUserInfo", "user/balance"))
        }
        return activity
    }

    @Test
    fun firstStartLogsInStoresTokenAndShowsServersPage() {
        val activity = startAndWaitForChain()
        val token = SpUtil.getString(app, "TOKEN")!!
        assertTrue(server.user(token) != null)
        // With no stored token there is nothing to validate, so start-up goes straight to login.
        assertFalse("user/loginValidAndUmid" in server.requests)
        assertTrue("login/new/login" in server.requests)
        assertEquals("game_app_start", server.behaviors.single()["opType"].asString)
        val texts = TestSupport.texts(activity.window.decorView)
        // A first start shows the pre-ad page with a count of zero.
        assertTrue(texts.contains("观看3个视频解锁全部功能") && texts.contains("已观看 0/3"))
    }

    @Test
    fun storedValidTokenIsValidatedInsteadOfLoggingIn() {
        // Logs in before launch, which stores a token that this server accepts.
        runBlocking { UserRepository().login("BX0123456789", "7") }
        startAndWaitForChain()
        assertTrue("user/loginValidAndUmid" in server.requests)
        // The only login is the one made above, so start-up validated the token instead of logging
        // in again.
        assertEquals(1, server.requests.count { it == "login/new/login" })
    }

    @Test
    fun rejectedStoredTokenLogsInAgain() {
        // The server does not know this token, so validation fails and a login has to follow it.
        SpUtil.putString(app, "TOKEN", "expired-token")
        startAndWaitForChain()
        val validated = server.requests.indexOf("user/loginValidAndUmid")
        assertTrue(validated >= 0 && server.requests.indexOf("login/new/login") > validated)
        assertTrue(server.user(SpUtil.getString(app, "TOKEN")!!) != null)
    }

    @Test
    fun threeFullAdsOpenHomeWhileAnEarlyCloseKeepsTheCount() {
        val activity = startAndWaitForChain() as SplashAdsActivity
        val root = activity.window.decorView
        // The first watch is closed early, and after 3 s the count must still read 0/3.
        AdManager.closeNextRewardEarly()
        TestSupport.viewWithText(root, "观看视频")!!.performClick()
        TestSupport.idle(3_000)
        assertTrue(TestSupport.texts(root).contains("已观看 0/3"))
        repeat(3) { n ->
            TestSupport.viewWithText(root, "观看视频")!!.performClick()
            // For the third watch the wait ends at once. The next wait then checks for the start
            // of home instead.
            TestSupport.waitFor { n == 2 || TestSupport.texts(root).contains("已观看 ${n + 1}/3") }
        }
        TestSupport.waitFor { shadowOf(activity).nextStartedActivity?.also { started ->
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            assertTrue(started.getBooleanExtra("skipHomeInterstitial", false))
        } != null }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun repeatedPageToastShowsOnce() {
        val activity = startAndWaitForChain()
        val button = TestSupport.viewWithText(activity.window.decorView, "观看视频")!!
        val box = button.parent as android.view.View
        fun tapWhileCoolingDown() {
            button.performClick()
            TestSupport.idle(100)
            // A touch on the button's parent during the cool-down brings the wait toast.
            box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            TestSupport.idle(600)
        }
        tapWhileCoolingDown()
        assertEquals("请稍候再试", ShadowToast.getTextOfLatestToast())
        tapWhileCoolingDown()
        // The second round, still cooling down, adds no second toast.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun boxIdIsDeliveredOnceThenFromCache() {
        val got = mutableListOf<String>()
        val listener = object : DeviceIDManager.SmRiskListener {
            override fun getBoxId(boxId: String) { got += boxId }
        }
        DeviceIDManager.getBoxIdAsync(listener)
        TestSupport.waitFor { got.isNotEmpty() }
        // After 11 more seconds of looper time the listener must still have been called only once.
        TestSupport.idle(11_000)
        assertEquals(1, got.size)
        assertTrue(got[0].startsWith("BX"))
        // Clearing the in-memory id makes the next request read the stored value. It is delivered
        // after one idle of the looper.
        DeviceIDManager.boxId = null
        DeviceIDManager.getBoxIdAsync(listener)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(got[0], got[0]), got)
        assertEquals(got[0], SpUtil.getString(app, "BOX_ID"))
    }
}
