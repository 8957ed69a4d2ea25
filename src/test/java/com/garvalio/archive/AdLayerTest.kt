/*
 * Drives rewarded, interstitial, feed, timer-driven and splash ads through the app's ad helpers
 * and checks the adBehavior records the test backend collects per trigger point. Each test starts
 * from a cancelled IntersTimer and TestSupport.startAds. tearDown hides the timer's target,
 * cancels it and resets member status and user ad switches, so no countdown or switch carries into
 * the next test. The helpers filter records by triggerPoint and wait until a trigger's sorted
 * behaviors match, all under one groupId.
 */
package com.garvalio.archive

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.cssky.adadapter.AdManager
import com.garvalio.archive.TestSupport.app
import com.garvalio.archive.TestSupport.idle
import com.garvalio.archive.TestSupport.viewWithText
import com.garvalio.archive.TestSupport.waitFor
import com.garvalio.archive.ad.AdHelper
import com.garvalio.archive.ad.Config
import com.garvalio.archive.ad.Config.AdType
import com.garvalio.archive.ad1.App
import com.garvalio.archive.ad1.IntersTimer
import com.garvalio.archive.ad1.adaction.SplashAdStateDelegate
import com.garvalio.archive.ad1.support.AdSwitchConfig
import com.garvalio.archive.ad1.support.AppDataManager
import com.garvalio.archive.ui.main.MainActivity
import com.garvalio.archive.ui.main.MainActivityDiagnostics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The ad layer through AdHelper, IntersTimer and the delegates, on the SDK stand-in and the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class AdLayerTest {

    /**
     * A new backend starts for every test instance, and tearDown stops it.
     */
    private val server = TestSupport.startBackend()

    @Before
    fun setUp() {
        // Cancelling first means that no IntersTimer countdown left running can fire during this
        // test.
        IntersTimer.cancel()
        TestSupport.startAds()
    }

    @After
    fun tearDown() {
        IntersTimer.onTargetHidden(IntersTimer.TARGET_CLASS)
        IntersTimer.cancel()
        App.memberStatus = 0
        AppDataManager.setUserAdConfigs(null, null)
        server.stop()
    }

    /** A resumed plain host; App.currentActivity comes from the app's lifecycle callbacks. */
    private fun host(): Activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        .also { assertSame(it, App.currentActivity) }

    private fun recs(trigger: String) = server.adRecords.filter { it["triggerPoint"].asString == trigger }

    private fun behaviors(trigger: String) = recs(trigger).map { it["adBehavior"].asInt }.sorted()

    /** Waits until [trigger]'s records are exactly [expected] (any order), all of one group. */
    private fun assertReported(trigger: String, vararg expected: Int) {
        // The wait's own failure is swallowed, so the assertEquals below reports the trigger and
        // the actual behaviors instead.
        runCatching { waitFor { behaviors(trigger) == expected.sorted() } }
        assertEquals(trigger, expected.sorted(), behaviors(trigger))
        // Every record of one trigger must share a single groupId, so one show call reports under
        // one group.
        assertEquals(trigger, 1, recs(trigger).map { it["groupId"].asString }.toSet().size)
    }

    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs()

    /**
     * Shown ad dialogs are closed through their view labelled 关闭.
     */
    private fun close(dialog: Dialog) = viewWithText(dialog.window!!.decorView, "关闭")!!.performClick()

    @Test
    fun rewardAdRunsCallbacksAndReportsEachPath() {
        val activity = host()
        val got = mutableListOf<String>()
        fun show(t: String) = AdHelper.showRewardAd(activity, t, { got += "reward:$t" }, { got += "cancel:$t" }, { got += "error:$t" })

        show("r_full")
        waitFor { "reward:r_full" in got }
        // A fully watched reward reports 1, 2 and 4 and runs only the reward callback.
        assertReported("r_full", 1, 2, 4)

        AdManager.closeNextRewardEarly()
        show("r_skip")
        waitFor { "cancel:r_skip" in got && ShadowToast.getTextOfLatestToast() == "广告未完整观看" }
        // An early close reports 5 instead of 4, calls cancel and shows the incomplete-view toast.
        assertReported("r_skip", 1, 2, 5)

        AdManager.failNextLoad()
        show("r_fail")
        waitFor { "error:r_fail" in got && ShadowToast.getTextOfLatestToast() == "广告获取失败，请稍后重试！" }
        // A failed load reports only 1 and 6.
        assertReported("r_fail", 1, 6)
        // Two more seconds on the clock show that no path fires a second callback.
        idle(2_000)
        assertEquals(listOf("reward:r_full", "cancel:r_skip", "error:r_fail"), got)
    }

    @Test
    fun interstitialAndFeedShowReportAndClose() {
        val activity = host()
        val closed = mutableListOf<String>()
        AdHelper.showInterstitialAd(activity, "i_test", onAdClosed = { closed += "inters" })
        waitFor { behaviors("i_test") == listOf(1, 2) }
        // The interstitial's 4 is reported only after its dialog is closed.
        close(dialogs().single())
        assertReported("i_test", 1, 2, 4)

        val container = FrameLayout(activity).also { activity.setContentView(it) }
        AdHelper.showFeedAd(activity, container, "f_test", onAdClosed = { closed += "feed" })
        waitFor { behaviors("f_test") == listOf(1, 2) }
        viewWithText(container, "×")!!.performClick()
        // Tapping × empties the container and leads to the 4 report and the feed close callback.
        assertEquals(0, container.childCount)
        assertReported("f_test", 1, 2, 4)
        assertEquals(listOf("inters", "feed"), closed)
    }

    @Test
    fun intersTimerShowsWhenCountdownEndsAndRestartsAfterClose() {
        host()
        fun timerRequests() = recs("timer_inters").count { it["adBehavior"].asInt == 1 }
        // Runs out with no target visible: nothing until one becomes visible, then at once.
        IntersTimer.onTargetVisible(IntersTimer.TARGET_CLASS)
        IntersTimer.onTargetHidden(IntersTimer.TARGET_CLASS)
        idle(120_000)
        assertTrue(dialogs().isEmpty())
        IntersTimer.onTargetVisible(IntersTimer.TARGET_CLASS)
        // Becoming visible shows the held interstitial at once, before any clock advance.
        assertEquals(1, dialogs().size)
        waitFor { timerRequests() == 1 && behaviors("timer_inters") == listOf(1, 2) }
        // Closing restarts the 60 s countdown; it runs out with the target visible.
        close(dialogs()[0])
        // At 59.8 s after the close there is still one dialog, and by 60.2 s there is a second, so
        // the restart is counted from the close.
        idle(59_800)
        assertEquals(1, dialogs().size)
        idle(400)
        assertEquals(2, dialogs().size)
        waitFor { timerRequests() == 2 }
        // Each timer show reports under its own groupId.
        assertEquals(2, recs("timer_inters").map { it["groupId"].asString }.toSet().size)
    }

    @Test
    fun splashWatchdogReportsOneLoadFailWithoutSdkCallback() {
        val delegate = SplashAdStateDelegate("s_watch")
        delegate.onAdRequest()
        waitFor(stepMs = 0) { behaviors("s_watch") == listOf(1) }
        // The watchdog has not reported by 6,400 ms. The real sleep gives any background report
        // time to reach the server before the check.
        idle(6_400)
        Thread.sleep(300)
        assertEquals(listOf(1), behaviors("s_watch"))
        idle(100)
        // By 6,500 ms the watchdog has reported 6 with no SDK callback.
        assertReported("s_watch", 1, 6)
        // A load failure that arrives after the watchdog adds no second 6 record.
        delegate.onLoadFail("late")
        idle(10_000)
        Thread.sleep(300)
        assertEquals(listOf(1, 6), behaviors("s_watch"))
    }

    @Test
    fun diagnosticsLogSectionsAndTestRequestsRewardAd() {
        val main = Robolectric.buildActivity(
            MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("skipHomeInterstitial", true)
        ).setup().get()
        ShadowLog.clear()
        MainActivityDiagnostics.diagnoseAdIssues(main)
        val sections = ShadowLog.getLogs().filter { it.tag == "AdDiagnostics" || it.tag == "MainActivityDiag" }
            .mapNotNull { Regex("^(\\d)\\.").find(it.msg)?.groupValues?.get(1)?.toInt() }
        // Across both log tags, sections must be numbered 1 to 8, each exactly once and in order.
        assertEquals((1..8).toList(), sections)
        assertTrue(ShadowLog.getLogsForTag("AdDiagnostics").first().msg.contains("✅"))

        MainActivityDiagnostics.testAdDisplay(main)
        // testAdDisplay must send a request record of adType 4 under debug_tool.
        waitFor { recs("debug_tool").any { it["adBehavior"].asInt == 1 && it["adType"].asInt == 4 } }
    }

    @Test
    fun adSwitchesFollowMemberStatus() {
        val activity = host()
        // With no user configs, every ad type starts enabled.
        assertTrue(AdType.values().all { Config.isAdEnabled(it) })
        AppDataManager.setUserAdConfigs(
            normal = AdSwitchConfig(banner = true, interstitial = false, feed = true, reward = true, splash = true),
            member = AdSwitchConfig(banner = true, interstitial = true, feed = true, reward = false, splash = true),
        )
        // For memberStatus 0 the normal config applies, so interstitial is off and reward is on.
        assertFalse(Config.isAdEnabled(AdType.INTERSTITIAL))
        assertTrue(Config.isAdEnabled(AdType.REWARD))
        // A switched-off interstitial must neither show nor report any record; i_off is checked
        // for this at the end.
        AdHelper.showInterstitialAd(activity, "i_off", onAdShown = { error("shown while switched off") })

        App.memberStatus = 1
        // memberStatus 1 switches to the member config.
        assertTrue(Config.isAdEnabled(AdType.INTERSTITIAL))
        assertFalse(Config.isAdEnabled(AdType.REWARD))
        AdHelper.showInterstitialAd(activity, "i_on")
        waitFor { behaviors("i_on") == listOf(1, 2) }
        // Only i_on's dialog was shown.
        assertEquals(1, dialogs().size)
        assertTrue(recs("i_off").isEmpty())
    }
}
