/*
 * Drives the news screen under Robolectric against a local backend. Each test first opens
 * NewsActivity the way a user would, from the home screen's news entry, and waits for the first 20
 * grid items. The helpers below type searches, move the WebView shadow through its history, send
 * back keys and find dialogs by a view id. The assertions count the requests and ad records that
 * the server logged, matched by trigger point. The server is built with each test instance and
 * stopped after each test, so its logs always start empty.
 */
package com.garvalio.archive

import android.app.Dialog
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.garvalio.archive.TestSupport.app
import com.garvalio.archive.TestSupport.idle
import com.garvalio.archive.TestSupport.waitFor
import com.garvalio.archive.ui.main.MainActivity
import com.garvalio.archive.ui.news.NewsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowToast

/** The news screen, opened from the home screen's news entry, on the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class NewsTest {

    private val server = TestSupport.startBackend()
    private lateinit var controller: ActivityController<NewsActivity>
    /**
     * These getters read controller on every use, so they only work after openFromHome has set it.
     */
    private val news get() = controller.get()
    private val b get() = news.binding
    /**
     * The WebView's shadow records the loaded URLs, the history and the calls made on it. The
     * tests read lastLoadedUrl, reloadInvocations and goBackInvocations from it.
     */
    private val web get() = shadowOf(b.webView)

    @Before
    fun openFromHome() {
        // Sets the ad configuration and starts the SDK, as the start-up chain does before any
        // screen opens.
        TestSupport.startAds()
        // Passes the same extra that the pre-ad page puts on its intent when it opens home
        // (StartupTest checks that extra).
        val home = Robolectric.buildActivity(
            MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("skipHomeInterstitial", true)
        ).setup()
        home.get().binding.layoutNews.performClick()
        // Robolectric only records the started intent, so the test builds NewsActivity from that
        // intent itself, with its extras kept.
        val intent = shadowOf(home.get()).nextStartedActivity
        // Moves home to the stopped state, as it would be once the news screen covers it.
        home.pause().stop()
        controller = Robolectric.buildActivity(NewsActivity::class.java, intent).setup()
        // View type 0 marks a game cell. 20 cells means the first backend page is bound.
        waitFor { games() == 20 }
    }

    @After
    fun tearDown() = server.stop()

    // —— helpers ——

    private fun games(): Int = b.recyclerView.adapter!!.let { a -> (0 until a.itemCount).count { a.getItemViewType(it) == 0 } }

    /**
     * A record counts only if both its triggerPoint and its adBehavior match. Most checks use the
     * default behavior 1.
     */
    private fun ads(trigger: String, behavior: Int = 1) =
        server.adRecords.count { it["triggerPoint"].asString == trigger && it["adBehavior"].asInt == behavior }

    /**
     * Returns null while no toast has been shown yet.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    private fun scrollToBottom() {
        // Lets layout settle first. The large scroll then reaches the end of the list whatever its
        // length.
        idle(100)
        b.recyclerView.scrollBy(0, 100_000)
    }

    private fun loadSecondPage() {
        scrollToBottom()
        // The second page brings the grid from 20 to 23 cells.
        waitFor { games() == 23 }
    }

    private fun search(text: String) {
        b.etSearch.setText(text)
        // Sends the keyboard's search action, which is what starts the search flow. Setting the
        // text alone does not.
        b.etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** Searches [url] and lets the reward settle; the page is then shown and in the history. */
    private fun openPage(url: String) {
        search(url)
        // Waits until the page has loaded, which only happens after the reward ad flow completes.
        waitFor { web.lastLoadedUrl == url }
        // The test records each shown URL in the shadow's history itself, so that back and forward
        // have entries to move through.
        web.pushEntryToHistory(url)
    }

    /** A link followed inside the shown page. */
    private fun followLink(url: String) {
        // Loads through the WebView directly, as if the shown page had navigated, so no search,
        // reward or interstitial is involved.
        b.webView.loadUrl(url)
        web.pushEntryToHistory(url)
    }

    /**
     * The view id tells the dialogs apart: tvLaunchTitle and tvLaunchPercent belong to the tune
     * dialog, and layoutAbout to the menu. Gives null if no showing dialog holds that view.
     */
    private fun shownDialog(id: Int): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View?>(id) != null }

    /** The back key as the system sends it, to the focused window (a shown dialog or the screen). */
    private fun pressBack(window: Window = news.window) {
        idle(50) // a dialog's window is attached on the next turn
        // Sends a down and an up event to the given window's decor view. Passing a dialog's window
        // sends the key to that dialog rather than to the screen.
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
            .forEach { window.decorView.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        // Lets the dismissal or navigation that the key starts finish before the caller asserts.
        idle(50)
    }

    /** Taps the icon at [position] and returns the tune dialog's title. */
    private fun clickGame(position: Int): String {
        // A holder exists only for a bound position. Scrolling and then idling binds it, and
        // without that the !! below fails.
        b.recyclerView.scrollToPosition(position)
        idle(100)
        b.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return shownDialog(R.id.tvLaunchTitle)!!.findViewById<TextView>(R.id.tvLaunchTitle).text.toString()
    }

    /**
     * Exactly one of the grid and the page must be visible for either property to be true.
     */
    private val gridShown get() = b.layoutGridPage.visibility == View.VISIBLE && b.webView.visibility != View.VISIBLE
    private val webShown get() = b.webView.visibility == View.VISIBLE && b.layoutGridPage.visibility != View.VISIBLE

    // —— 1. game grid ——

    @Test
    fun gridShowsBackendGamesPagesOnScrollAndRefreshReloadsFirstPage() {
        // The first titles come in the order of the backend's data file.
        assertEquals(listOf("数字华容道", "2048", "贪吃蛇"), TestSupport.texts(b.recyclerView).take(3))
        // Only one page request is made during set-up.
        assertEquals(1, server.requests.count { it == "tool/game/page" })
        loadSecondPage()
        // A scroll after the last page must not ask for a third page. The count stays at 2 even
        // after 500 ms.
        scrollToBottom()
        idle(500)
        assertEquals("no page after the last", 2, server.requests.count { it == "tool/game/page" })

        // The next page request gets data null. Refresh then shows an empty grid with the hint.
        server.emptyNext("tool/game/page")
        b.btnTabRefresh.performClick()
        waitFor { games() == 0 }
        assertEquals(View.VISIBLE, b.tvEmptyHint.visibility)

        b.btnTabRefresh.performClick()
        waitFor { games() == 20 }
        assertEquals(View.GONE, b.tvEmptyHint.visibility)
        // 4 = two page loads + two refreshes. Each refresh reloads from the first page, which is
        // why 20 cells come back.
        assertEquals(4, server.requests.count { it == "tool/game/page" })
    }

    // —— 2. search box ——

    @Test
    fun searchShowsRewardThenLoadsResolvedAddressThenResultInterstitial() {
        search("   ")
        // Each pair is the typed text and the URL expected from it. A URL that has a scheme is
        // kept as typed. A host or IP with a port gets https. Any other text becomes a Bing search
        // with the query percent-encoded.
        val table = listOf(
            "http://Example.com/a?b=1" to "http://Example.com/a?b=1",
            "m.example.co.uk:8080/news" to "https://m.example.co.uk:8080/news",
            "192.168.1.10:8080/x" to "https://192.168.1.10:8080/x",
            "游戏 a&b" to "https://cn.bing.com/search?q=%E6%B8%B8%E6%88%8F%20a%26b",
        )
        table.forEachIndexed { i, (input, url) ->
            search(input)
            controller.pause() // the ad covers the screen
            // Each search adds exactly one reward record, so after search i there are i + 1.
            waitFor { ads("news_open_web_reward") == i + 1 }
            // Two seconds pass while the screen is paused, and the page must still not load during
            // that time.
            idle(2_000)
            assertTrue("no page before the reward settles: $input", web.lastLoadedUrl != url)
            controller.resume()
            waitFor { web.lastLoadedUrl == url }
            assertTrue(webShown)
            assertEquals(app.getString(R.string.news_search_ad_done_toast), toast())
            // At the moment the page loads, this search's interstitial is not yet recorded. It
            // follows shortly after (the next line waits for it).
            assertEquals("result interstitial comes after the page", i, ads("news_search_result_inters"))
            waitFor { ads("news_search_result_inters") == i + 1 }
        }
        assertEquals("blank input asks for no ad", table.size, ads("news_open_web_reward"))

        // 501 characters are cut to 500, and the cut shows a toast.
        b.etSearch.setText("x".repeat(501))
        assertEquals(500, b.etSearch.text.length)
        assertEquals(app.getString(R.string.news_address_max_length_toast), toast())
    }

    // —— 3. tab bar and back key ——

    @Test
    fun tabBarActsOnWebViewThenShowsTabInterstitial() {
        val first = "https://a.example.com"
        val second = "https://b.example.com"
        // History is now [first, second], with second shown.
        openPage(first)
        followLink(second)
        // Each button is clicked, then its check runs, then exactly one more tab interstitial must
        // be recorded.
        val steps = listOf<Pair<View, () -> Unit>>(
            b.btnTabBack to { assertEquals(first, b.webView.url); assertTrue(webShown) },
            b.btnTabForward to { assertEquals(second, b.webView.url) },
            b.btnTabRefresh to { assertEquals(1, web.reloadInvocations) },
            b.btnTabHome to { assertTrue(gridShown) },
            b.btnTabBack to { assertTrue(gridShown); assertFalse(news.isFinishing) },
        )
        steps.forEachIndexed { i, (button, check) ->
            button.performClick()
            check()
            waitFor { ads("news_tab_inters") == i + 1 }
        }
        // Only the first back step reaches the WebView. The back on the grid neither navigates the
        // hidden page nor finishes the activity.
        assertEquals("the hidden page is not navigated", 1, web.goBackInvocations)
    }

    @Test
    fun backKeyGoesToTuneDialogThenWebHistoryThenGridThenLeaves() {
        clickGame(0)
        val tune = shownDialog(R.id.tvLaunchPercent)!!
        // Back on the tune dialog closes it with a paused toast and keeps the screen open.
        pressBack(tune.window!!)
        assertFalse(tune.isShowing)
        assertEquals(app.getString(R.string.tune_paused_toast), toast())
        assertFalse(news.isFinishing)

        openPage("https://a.example.com")
        followLink("https://b.example.com")
        pressBack()
        assertEquals("https://a.example.com", b.webView.url)
        assertTrue(webShown)
        pressBack()
        assertTrue(gridShown)
        assertFalse(news.isFinishing)
        // Once the grid is shown with no dialog open, back finishes the activity.
        pressBack()
        assertTrue(news.isFinishing)
    }

    // —— 4. user center ——

    @Test
    fun menuOpensUserCenterWithSettingsInterstitial() {
        // Opens the menu, taps one item in it, and requires the menu to be gone afterwards.
        fun open(item: Int) {
            b.btnTabMenu.performClick()
            shownDialog(R.id.layoutAbout)!!.findViewById<View>(item).performClick()
            assertNull(shownDialog(R.id.layoutAbout))
        }
        open(R.id.layoutAbout)
        val started = shadowOf(news).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://game-portal.example", started.dataString)

        open(R.id.layoutVersion)
        assertEquals(app.getString(R.string.user_center_version, "1.0.0"), toast())

        shadowOf(app).checkActivities(true) // no browser installed: startActivity throws
        // The browser start fails here, so a toast appears and no activity is recorded.
        open(R.id.layoutService)
        assertEquals(app.getString(R.string.user_center_open_browser_failed), toast())
        assertNull(shadowOf(news).nextStartedActivity)
        // Each of the three menu taps leads to one settings interstitial.
        waitFor { ads("news_settings_inters") == 3 }
    }

    // —— 5. game icon: tune flow, then the game's page ——

    @Test
    fun gameIconTunesWithRewardAtHalfThenOpensGamePage() {
        clickGame(0)
        val closed = shownDialog(R.id.tvLaunchPercent)!!
        // The first run must reach 50% before it is closed.
        waitFor { closed.findViewById<TextView>(R.id.tvLaunchPercent).text.toString() == "50%" }
        pressBack(closed.window!!) // closed while its ad plays: that ad's late reward must not drive the next run
        assertTrue(clickGame(0).contains("数字华容道"))
        // A new dialog opens for the second run, so its percent view has to be looked up again.
        val percent = shownDialog(R.id.tvLaunchPercent)!!.findViewById<TextView>(R.id.tvLaunchPercent)
        waitFor { percent.text.toString().removeSuffix("%").toInt() >= 50 }
        idle(800)
        // Progress stays at 50% for 800 ms while the second run's ad is showing.
        assertEquals("held at 50 % while the ad shows", "50%", percent.text.toString())
        // Two reward records: one from the closed run's ad and one from this run's ad.
        waitFor { ads("tune_env_dialog_reward") == 2 }
        waitFor { toast() == app.getString(R.string.tune_done_entering_toast) }
        assertEquals("100%", percent.text.toString())
        assertNull(shownDialog(R.id.tvLaunchPercent))
        // The game's gameUrl from the data file, with {base} replaced by the server address.
        assertEquals(server.baseUrl + "game/1.html", web.lastLoadedUrl)
        assertTrue(webShown)
    }

    @Test
    fun gameWithoutUrlToastsOpenFailedAfterTuning() {
        // The second page has to be loaded so that position 22, the last cell, can be bound and
        // tapped.
        loadSecondPage()
        assertTrue(clickGame(22).contains("敬请期待")) // the one game without a gameUrl
        // Uses a longer wait than the default 15 s, because the tune flow has to finish before the
        // failure toast appears.
        waitFor(timeoutMs = 30_000) { toast() == app.getString(R.string.tune_open_failed_toast) }
        assertNull(web.lastLoadedUrl)
        assertTrue(gridShown)
    }
}
