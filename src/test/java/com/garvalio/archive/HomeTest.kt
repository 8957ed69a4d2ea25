/*
 * Opens MainActivity the way the start-up chain does and drives the home list, notice-bar launch
 * loading, search, game tune, activation guide and home ads through clicks, key and touch events.
 * It checks dialogs, toasts and ad request records against the test backend. Each open records its
 * ActivityController, so tearDown can take every home screen through pause, stop and destroy
 * before stopping the server. Dialogs are found by a view tag number or view id inside their decor
 * view, and timed steps advance the clock with idle to pin each delay between two bounds.
 */
package com.garvalio.archive

import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Process
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import backend.BackendServer
import com.cssky.adadapter.AdManager
import com.garvalio.archive.TestSupport.app
import com.garvalio.archive.TestSupport.idle
import com.garvalio.archive.TestSupport.texts
import com.garvalio.archive.TestSupport.viewWithText
import com.garvalio.archive.TestSupport.waitFor
import com.garvalio.archive.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.security.Permission

/** The home screen (MainActivity) as the start-up chain opens it, on the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private lateinit var server: BackendServer
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun setUp() {
        server = TestSupport.startBackend()
    }

    @After
    fun tearDown() {
        // runCatching keeps one failing teardown from skipping the others or server.stop.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
    }

    // —— 1. list ——

    @Test
    fun listShowsBackendEntriesAndAppendsNextPageNearBottom() {
        val rv = open().binding.recyclerView
        // The first page fills the adapter with 11 items; the two rows right after the notice row
        // must be the first two games.
        waitFor { rv.adapter!!.itemCount == 11 }
        val shown = texts(rv)
        val notice = shown.indexOfFirst { it.startsWith("欢迎使用") }
        assertEquals(listOf("星海战纪", "疾风赛车"), shown.subList(notice + 1, notice + 3))
        // A long downward scroll brings the end into view, which loads the next page and raises
        // the count to at least 21.
        rv.scrollBy(0, 10_000)
        waitFor { rv.adapter!!.itemCount >= 21 }
        rv.scrollToPosition(20)
        idle(50)
        assertTrue(texts(rv).contains("魔法学院"))
        assertTrue("game/listByCategory" in server.requests)
    }

    @Test
    fun failedLoadToastsAndFooterRetryLoads() {
        // The first home/index answer fails with 500 and the message boom, which the toast must
        // carry.
        server.failNext("home/index", 500, "boom")
        val rv = open().binding.recyclerView
        val error = str(R.string.home_footer_error)
        waitFor { viewWithText(rv, error) != null }
        assertEquals(str(R.string.list_load_failed_toast, "boom"), toast())
        (viewWithText(rv, error)!!.parent as View).performClick()
        waitFor { rv.adapter!!.itemCount == 11 }
        assertTrue(texts(rv).contains("星海战纪"))
    }

    // —— 2. notice bar: launch loading ——

    @Test
    fun noticeBarLaunchLoadingRunsAdThenOpensSearchFiveSecondsLater() {
        val a = openWithList()
        row(a, 0).performClick()
        // Tag 1 marks the launch loading dialog.
        val d = popup(1)!!
        waitFor { percent(d) == "50%" }
        // While the rewarded ad plays, progress holds at 50%.
        idle(1000) // the rewarded ad plays
        assertEquals("50%", percent(d))
        assertEquals(1, requests("launch_load_reward", wait = true))
        // The completed reward brings the done toast and 100%.
        waitFor { toast() == str(R.string.launch_deploy_done_toast) }
        assertEquals("100%", percent(d))
        waitFor { !d.isShowing } // 400 ms later
        // The search dialog opens between 4.8 and 5.2 seconds after the loading dialog closes.
        idle(4800)
        assertNull(popup(R.id.etSearchKeyword))
        idle(400)
        assertNotNull(popup(R.id.etSearchKeyword))
    }

    // —— 3. search ——

    @Test
    fun searchRunsResultWidenFixAndClosingFixExits() {
        val a = open()
        a.binding.layoutMoreResource.performClick()
        val search = popup(R.id.etSearchKeyword)!!
        search.findViewById<View>(R.id.btnSearchStart).performClick()
        // An empty keyword is refused with a toast.
        assertEquals(str(R.string.search_need_keyword_toast), toast())
        search.findViewById<EditText>(R.id.etSearchKeyword).setText("星海")
        search.findViewById<View>(R.id.btnSearchStart).performClick()
        assertFalse(search.isShowing)
        // The search dialog closes, and dialog tag 3 shows the searching title with the keyword.
        assertTrue(texts(popup(3)!!.window!!.decorView).contains(str(R.string.searching_title_format, "星海")))
        waitFor { popup(4) != null }
        // The result dialog, tag 4, comes after one resource_search_reward request.
        assertEquals(1, requests("resource_search_reward"))
        popup(4)!!.findViewById<View>(R.id.btnResultWiden).performClick()
        // Widening opens tag 5 at once, then tag 6 after one widen_search_reward request.
        assertNotNull(popup(5))
        waitFor { popup(6) != null }
        assertEquals(1, requests("widen_search_reward"))
        // Closing the fix dialog calls System.exit(1), which is refused here and seen as the
        // exception message, and it also kills the process.
        val exit = withoutExit { popup(6)!!.findViewById<View>(R.id.btnFixKnow).performClick() }
        assertEquals("exit 1", exit?.message)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    // —— 4. game tune ——

    @Test
    fun appEntryTunesThenOptionsFromScriptOrLocalPanelThenInit() {
        val a = openWithList()
        row(a, 1).performClick()
        // Row 1 opens the tune dialog, tag 7, with the game icon.
        val tune = popup(7)!!
        assertNotNull(tune.findViewById<View>(R.id.ivTuneGameIcon))
        waitFor { toast() == str(R.string.tune_ad_done_toast) }
        assertEquals(1, requests("tune_env_dialog_reward"))
        // After the ad, the options sheet, found by its init button, replaces the tune dialog, and
        // its group titles come from that game's script.
        waitFor { popup(R.id.btnTuneInit) != null }
        assertFalse(tune.isShowing)
        assertEquals(listOf("画质", "分辨率"), groupTitles(popup(R.id.btnTuneInit)!!))
        popup(R.id.btnTuneInit)!!.cancel()
        // idle(0) lets queued main-looper work run before the toast is read.
        idle(0)
        assertEquals(str(R.string.tune_paused_toast), toast())

        row(a, 5).performClick() // 铁甲突击: empty script
        waitFor { popup(R.id.btnTuneInit) != null }
        val sheet = popup(R.id.btnTuneInit)!!
        // With an empty script, the sheet shows three local groups.
        assertEquals(listOf("画质", "帧率", "网络优化"), groupTitles(sheet))
        sheet.findViewById<View>(R.id.btnTuneInit).performClick()
        assertFalse(sheet.isShowing)
        // Init closes the sheet and shows loading tag 9, then, after one tune_options_init_reward
        // request, the fix dialog with the init title.
        assertNotNull(popup(9))
        waitFor { popup(R.id.tvFixTitle) != null }
        assertEquals(1, requests("tune_options_init_reward"))
        val fix = popup(R.id.tvFixTitle)!!
        assertEquals(str(R.string.init_fix_title), fix.findViewById<TextView>(R.id.tvFixTitle).text.toString())
    }

    // —— 5. pausing a loading dialog ——

    @Test
    fun outsideTapPausesLoadingWithToast() {
        val a = openWithList()
        row(a, 0).performClick()
        val d = popup(1)!!
        waitFor { percent(d) == "50%" } // its rewarded ad is on the way
        // Touching the root outside the loading card pauses the run and closes the dialog.
        tapOutside(d.window!!.decorView.findViewWithTag(1))
        assertFalse(d.isShowing)
        assertEquals(str(R.string.launch_paused_toast), toast())

        row(a, 0).performClick() // the closed run's late reward must not drive this one
        val next = popup(1)!!
        // The new run must stay at 50% for 800 ms even though the first run's reward arrives late.
        waitFor { percent(next).removeSuffix("%").toInt() >= 50 }
        idle(800)
        assertEquals("50%", percent(next))
    }

    @Test
    fun progressTapAfterInterruptedAdAsksForAdAgain() {
        val a = openWithList()
        row(a, 0).performClick()
        val d = popup(1)!!
        idle(1000)
        d.findViewById<View>(R.id.launchProgressTouch).performClick() // not interrupted: nothing
        // The pending reward is made to close early, which gives the incomplete toast while
        // progress stays at 50% with one request.
        AdManager.closeNextRewardEarly()
        waitFor { toast() == str(R.string.launch_ad_incomplete_toast) }
        idle(500)
        assertEquals(1, requests("launch_load_reward"))
        assertEquals("50%", percent(d))
        // After an interrupted ad, a progress tap requests a second ad, and progress moves on to
        // 60%.
        d.findViewById<View>(R.id.launchProgressTouch).performClick()
        waitFor { requests("launch_load_reward") == 2 }
        waitFor { percent(d) == "60%" }
    }

    // —— 6. activation guide ——

    @Test
    fun activationGuideNeedsAdThenStoresActivationOncePerProcess() {
        // guide = true clears the per-launch flag, and the guide appears between 400 and 700 ms.
        open(guide = true)
        idle(400)
        assertNull(popup(R.id.btnActivateNow))
        idle(300)
        val guide = popup(R.id.btnActivateNow)!!
        val need = str(R.string.activate_need_ad_toast)
        // Back and an outside tap are both refused with the need-ad toast while the guide stays
        // open.
        guide.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(need, toast())
        ShadowToast.reset()
        tapOutside(guide.findViewById<View>(R.id.flActivateCard).parent as View)
        assertEquals(need, toast())
        assertTrue(guide.isShowing)
        // Activating runs one activate_assist_dialog_reward ad, closes the guide and stores
        // assist_activated in pref_activate_guide.
        guide.findViewById<View>(R.id.btnActivateNow).performClick()
        waitFor { toast() == str(R.string.activate_success_toast) }
        assertFalse(guide.isShowing)
        assertEquals(1, requests("activate_assist_dialog_reward"))
        val prefs = app.getSharedPreferences("pref_activate_guide", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("assist_activated", false))

        // guide = null leaves the flag set by the first open, so the guide stays hidden for a
        // whole second.
        open(guide = null) // same process: not shown again
        idle(1000)
        assertNull(popup(R.id.btnActivateNow))
    }

    // —— 7. home ads ——

    @Test
    fun homeInterstitialShowsOneSecondAfterStartUnlessSkipped() {
        // The home interstitial appears between 900 and 1,200 ms after opening.
        open(skip = false)
        idle(900)
        assertEquals(0, interstitials())
        idle(300)
        assertEquals(1, interstitials())
        // A skipped open adds none, so the count stays 1 from the first screen.
        open(skip = true)
        idle(2000)
        assertEquals(1, interstitials())
    }

    @Test
    fun homeInterstitialWaitsForBusyLoadingFlow() {
        val a = open(skip = false)
        waitFor(stepMs = 0) { a.binding.recyclerView.adapter!!.itemCount == 11 }
        row(a, 0).performClick()
        // During the loading flow, the interstitial is held past its delay and shows within 10 ms
        // of pausing that flow.
        idle(1500)
        assertEquals(0, interstitials())
        tapOutside(popup(1)!!.window!!.decorView.findViewWithTag(1))
        idle(10)
        assertEquals(1, interstitials())
    }

    @Test
    fun returningFromBackgroundShowsSwitchSplashAndRequestsClosedBottomFeed() {
        val a = open()
        val c = controllers.last()
        idle(100)
        assertEquals(1, requests("home_bottom_feed", wait = true))
        // The bottom feed is closed with × before the screen goes to the background.
        viewWithText(a.binding.layoutAdSdk, "×")!!.performClick()
        // Robolectric reports the app's process as IMPORTANCE_FOREGROUND: not marked as background
        c.pause().stop()
        idle(3000)
        c.restart().resume()
        // Coming back after 3 s requests the closed bottom feed again but shows no switch splash.
        waitFor { requests("home_bottom_feed") == 2 }
        idle(500)
        assertEquals(0, requests("app_switch_splash"))
        c.pause().stop()
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Marking the app's process as cached makes the next resume count as a return from the
        // background.
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            processName = app.packageName
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
        idle(1100)
        c.restart().resume()
        waitFor { requests("app_switch_splash") == 1 }
        // The switch splash shows its 开屏广告 text inside the home content view.
        assertTrue(texts(a.findViewById(android.R.id.content)).contains("开屏广告"))
    }

    // —— helpers ——

    /** Opens the home screen as SplashAdsActivity does; [guide] resets the once-per-process guide flag (null: as left). */
    private fun open(skip: Boolean = true, guide: Boolean? = false): MainActivity {
        // Sets the private static per-launch flag by reflection to !guide, so guide = true makes
        // the guide due again.
        if (guide != null) MainActivity::class.java.getDeclaredField("activateGuideShownThisLaunch")
            .apply { isAccessible = true }.setBoolean(null, !guide)
        TestSupport.startAds()
        val intent = Intent(app, MainActivity::class.java)
        if (skip) intent.putExtra("skipHomeInterstitial", true)
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controllers += c
        return c.get()
    }

    private fun openWithList(): MainActivity =
        open().also { a -> waitFor { a.binding.recyclerView.adapter!!.itemCount == 11 } }

    /** The laid-out row at adapter position [pos] of the home list. */
    private fun row(a: MainActivity, pos: Int): View {
        val rv = a.binding.recyclerView
        // Scrolling and then idling lets the RecyclerView lay out the row, so its view holder
        // exists.
        rv.scrollToPosition(pos)
        idle(20)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** The showing dialog whose content has a view tagged or with the id [tagOrId]. */
    private fun popup(tagOrId: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { d ->
        d.isShowing && d.window!!.decorView.let { it.findViewWithTag<View?>(tagOrId) ?: it.findViewById<View?>(tagOrId) } != null
    }

    /** A touch at the top-left corner of [root], outside its centred card. */
    private fun tapOutside(root: View) =
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))

    private fun percent(d: Dialog) = d.findViewById<TextView>(R.id.tvLaunchPercent).text.toString()

    private fun groupTitles(sheet: Dialog): List<String> =
        sheet.findViewById<LinearLayout>(R.id.layoutTuneGroups).let { g ->
            (0 until g.childCount).map { g.getChildAt(it) }.filterIsInstance<TextView>().map { it.text.toString() }
        }

    private fun interstitials() = ShadowDialog.getShownDialogs().count { d ->
        d.isShowing && texts(d.window!!.decorView).contains("插屏广告")
    }

    /** AD_REQUEST reports that reached the backend for [trigger]. */
    private fun requests(trigger: String, wait: Boolean = false): Int {
        // adBehavior 1 marks a request record.
        fun n() = server.adRecords.count { it["adBehavior"].asInt == 1 && it["triggerPoint"].asString == trigger }
        // With wait, it first blocks until at least one request arrives, then returns the count at
        // that moment.
        if (wait) waitFor { n() > 0 }
        return n()
    }

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    /** Runs [block] with System.exit refused (JDK 17 allows setSecurityManager; 18+ needs -Djava.security.manager=allow). */
    @Suppress("DEPRECATION", "removal")
    private fun withoutExit(block: () -> Unit): SecurityException? {
        val old = System.getSecurityManager()
        // The manager allows every permission check except exit, which throws with the status in
        // its message.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        // finally restores the previous manager even when block throws something else.
        return try { block(); null } catch (e: SecurityException) { e } finally { System.setSecurityManager(old) }
    }
}

