/*
 * Shows a paged grid of games from NewsViewModel and swaps it for an in-page WebView in two cases:
 * when the tuning flow completes, or when a search gated by a rewarded ad settles. The
 * isWebViewVisible flag decides which view is shown, and it steers the back and forward buttons,
 * the back key and the refresh action; only showWebView and showGameGrid change it. initView wires
 * the list, search box and bottom bar right away. It defers WebView settings, the feed ad and ad
 * preloading until after the first layout, and it schedules a page interstitial on the shared
 * main-thread handler. onDestroy clears that handler and releases the flow, drawer, ad container
 * and WebView.
 */
package com.garvalio.archive.ui.news

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.garvalio.archive.R
import com.garvalio.archive.ad.AdHelper
import com.garvalio.archive.ad1.AdTrigger
import com.garvalio.archive.ad1.support.RewardSettleGate
import com.garvalio.archive.adapter.NewsGameAdapter
import com.garvalio.archive.common.AdEntryBanner
import com.garvalio.archive.common.base.BaseActivity
import com.garvalio.archive.common.base.BaseViewModel
import com.garvalio.archive.databinding.ActivityNewsBinding
import com.garvalio.archive.dialog.GameTuneFlowController
import com.garvalio.archive.dialog.UserCenterDrawer
import com.garvalio.archive.widget.LoadMoreScrollListener
import com.garvalio.archive.widget.SearchLengthFilter
import com.garvalio.archive.widget.padTopForStatusBar
import java.util.Locale

/**
 * 资讯页：游戏列表、搜索框、WebView 浏览与底部广告。
 */
class NewsActivity : BaseActivity<ActivityNewsBinding, BaseViewModel>() {

    /**
     * Assigned first thing in initView, because the list callbacks, the observers and the refresh
     * action all read it.
     */
    private lateinit var newsViewModel: NewsViewModel
    /**
     * Assigned in setupRecyclerView. The span lookup and the observers read it, so
     * setupRecyclerView must run before observeViewModel.
     */
    private lateinit var newsGameAdapter: NewsGameAdapter

    /** 当前是否正展示 WebView 内嵌资讯页。 */
    private var isWebViewVisible = false

    /** 主线程 Handler，用于延时展示插屏广告；退出时清理回调。 */
    private val handler = Handler(Looper.getMainLooper())

    /** 网页调优流程控制器，完成后在 WebView 打开游戏官网。 */
    private val tuneFlow: GameTuneFlowController by lazy {
        // Being lazy, this is built on the first game tap, or by onBackPressed or onDestroy if no
        // tap came first. The first callback argument is ignored and only the URL is passed on.
        GameTuneFlowController(
            context = this,
            onCompleted = { _, gameUrl -> openGameInWebView(gameUrl) }
        )
    }

    /** 用户中心抽屉（关于我们 / 查看版本号 / 客服）。 */
    private val userCenterDrawer: UserCenterDrawer by lazy { UserCenterDrawer(this) }

    override fun getViewBinding(): ActivityNewsBinding = ActivityNewsBinding.inflate(layoutInflater)

    /**
     * loadFirstPage runs after observeViewModel, so its results go to observers that are already
     * attached. The page interstitial fires about 1000 ms after this, unless onDestroy removes it
     * first.
     */
    override fun initView() {
        newsViewModel = ViewModelProvider(this)[NewsViewModel::class.java]
        // 根布局避让状态栏
        padTopForStatusBar(binding.root)
        setupRecyclerView()
        setupTopEntries()
        setupSearchBox()
        setupBrowserTab()
        observeViewModel()
        newsViewModel.loadFirstPage()

        // 序列：布局完成后 → setupWebView + setupBottomAd → 预加载广告
        OneShotPreDrawListener.add(binding.root, Runnable {
            // post moves the work to a later main-loop turn after the pre-draw pass, so the first
            // frame is not held up by WebView configuration or the feed ad request.
            binding.root.post {
                setupWebView()
                setupBottomAd()
                AdHelper.preloadAds(this)
            }
        })
        // 打开页面延迟 1s 展示插屏广告
        handler.postDelayed({ showPageInterstitialAd() }, PAGE_INTERSTITIAL_DELAY_MS)
    }

    /**
     * 初始化游戏列表：使用 [NewsGameAdapter] 展示游戏图标。
     * 点击游戏图标先走调优流程（GameTuneFlowController），完成后再在 WebView 打开游戏官网。
     */
    private fun setupRecyclerView() {
        // A tap never opens the WebView directly. The page opens only from tuneFlow's onCompleted,
        // through openGameInWebView.
        newsGameAdapter = NewsGameAdapter(
            onGameClick = { gameItem ->
                Log.d(TAG, "点击游戏「${gameItem.name}」落地地址=${gameItem.gameUrl}")
                tuneFlow.start(
                    gameName = gameItem.name,
                    gameUrl = gameItem.gameUrl,
                    iconUrl = gameItem.iconUrl
                )
            },
            onRetry = { newsViewModel.retry() }
        )
        // Five columns. Icons take one span each, so a full row holds five games.
        val layoutManager = GridLayoutManager(this, GRID_SPAN_COUNT).apply {
            // 底部状态行（尾部）占满整行，游戏图标占 1 列
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // The footer returns GRID_SPAN_COUNT (5), so it always starts and fills a row
                    // of its own.
                    return if (newsGameAdapter.isFooterPosition(position)) GRID_SPAN_COUNT else 1
                }
            }
        }
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = newsGameAdapter
        // 公共分页滚动监听器：滚动接近底部时拉取下一页
        binding.recyclerView.addOnScrollListener(
            LoadMoreScrollListener(
                onNearBottom = { newsViewModel.loadNextPage() }
            )
        )
    }

    private fun setupTopEntries() {
        // 点击游戏入口 → 关闭当前页
        binding.layoutGameEntry.setOnClickListener { finish() }
    }

    /**
     * The length filter rejects input past 500 characters as it is typed, not when the search
     * runs.
     */
    private fun setupSearchBox() {
        // 搜索框最多 500 字，超长在键入链路上拦截并吐司提示
        binding.etSearch.filters = arrayOf<InputFilter>(
            SearchLengthFilter(ADDRESS_MAX_LENGTH) { showToast(R.string.news_address_max_length_toast) }
        )

        binding.etSearch.setOnEditorActionListener { _, actionId, event ->
            val isSearchAction = actionId == EditorInfo.IME_ACTION_SEARCH
            // event is null for plain IME actions, so it is checked first. Only ACTION_DOWN
            // counts, so the matching key-up does not run a second search; returning true consumes
            // the key.
            val isEnterKey = event != null &&
                    event.keyCode == KeyEvent.KEYCODE_ENTER &&
                    event.action == KeyEvent.ACTION_DOWN
            if (isSearchAction || isEnterKey) {
                performSearch()
                true
            } else {
                false
            }
        }
    }

    /**
     * 读取搜索框内容并在 WebView 内打开：
     * 已带 http(s):// 的原样使用，域名/IP（含可选端口）补齐 https://，关键词拼接到搜索引擎模板。
     * 打开网页前先展示激励视频广告作为使用前置门槛；
     * 激励完成后加载网页，并延时展示搜索结果页插屏。
     */
    private fun performSearch() {
        // Text is trimmed before the empty check, so input of only spaces does nothing: no
        // keyboard change, no banner, no ad.
        val raw = binding.etSearch.text?.toString()?.trim() ?: ""
        if (raw.isEmpty()) {
            return
        }

        // Focus is dropped and the keyboard hidden before the ad flow starts, so the keyboard does
        // not sit over the rewarded ad.
        binding.etSearch.clearFocus()
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(binding.etSearch.windowToken, 0)

        // The URL is resolved once, before the ad is shown. Text edited while the ad plays does
        // not change what loads.
        val targetUrl = resolveNavigationUrl(raw)
        Log.d(TAG, "输入「$raw」→ 打开 $targetUrl")
        Log.d(TAG, "打开网页前展示激励视频广告")
        // 使用前置激励流程：先展示门控提示条，提示用户当前步骤
        AdEntryBanner.show(R.string.news_search_ad_loading_toast)
        // The URL loads only after onReward and then RewardSettleGate's onSettled. The gate
        // waits up to 300_000 ms, which is 5 minutes. On incomplete or error, the banner is
        // dismissed and nothing is loaded. targetUrl was resolved before this call and is captured
        // by the callbacks.
        AdHelper.showRewardAd(
            activity = this,
            trigger = AdTrigger.NEWS_OPEN_WEB_REWARD.value,
            onReward = {
                RewardSettleGate.awaitSettle(
                    host = this,
                    timeoutMs = 300_000L,
                    onSettled = {
                        Log.d(TAG, "激励视频观看完成，加载 $targetUrl")
                        // 关闭门控条 + toast 告知成功跳转
                        AdEntryBanner.dismiss()
                        showToast(R.string.news_search_ad_done_toast)
                        showWebView(targetUrl)
                        // 打开搜索结果页后，延时展示插屏广告
                        handler.postDelayed(
                            { showSearchResultInterstitialAd() },
                            SEARCH_INTERSTITIAL_DELAY_MS
                        )
                    }
                )
            },
            onCancel = {
                Log.d(TAG, "激励视频未看完，不加载 $targetUrl")
                AdEntryBanner.dismiss()
                showToast(R.string.news_search_ad_incomplete_toast)
            },
            onError = {
                Log.d(TAG, "激励视频异常，不加载 $targetUrl")
                AdEntryBanner.dismiss()
                showToast(R.string.news_search_ad_incomplete_toast)
            },
            forceShow = true
        )
    }

    /**
     * 根据用户输入解析应当打开的目标 URL。
     * - 已带 http/https 协议：原样使用；
     * - 形如域名、IPv4（可带端口和路径）：补齐 `https://`；
     * - 其余（含中文关键词）：作为搜索关键词拼接到搜索引擎 URL。
     */
    private fun resolveNavigationUrl(input: String): String {
        // Only the scheme check uses the lower-cased copy. An upper-case scheme is accepted, and
        // the input comes back with its case unchanged.
        val lowered = input.lowercase(Locale.ROOT)
        return when {
            lowered.startsWith(SCHEME_HTTP) || lowered.startsWith(SCHEME_HTTPS) -> input
            // DOMAIN_PATTERN needs dot-separated labels of letters, digits and inner hyphens,
            // ending in a label of two or more letters. It allows an optional one-to-five-digit
            // port and a path with no whitespace. IPV4_PATTERN needs four dot-separated groups of
            // one to three digits. Anything with a space, or a bare word without a dot, fails both
            // checks. It is then encoded, so "a b" becomes "a%20b", and put in place of %s in the
            // search template.
            DOMAIN_PATTERN.matches(input) || IPV4_PATTERN.matches(input) -> SCHEME_HTTPS + input
            else -> String.format(SEARCH_URL_TEMPLATE, Uri.encode(input))
        }
    }

    /** 初始化 WebView：启用 JS、缩放与 DOM 存储，历史变化时同步底部导航状态。 */
    private fun setupWebView() {
        // Overview mode together with a wide viewport lays pages out to fit the screen width.
        // Built-in pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
        }
        binding.webView.webViewClient = object : WebViewClient() {
            // Returning false keeps every link inside this WebView instead of handing it to
            // another app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // 统一由 WebView 自行加载
                return false
            }

            // Called for history changes, including those made inside the page. This keeps the
            // back and forward alpha in line with canGoBack and canGoForward after in-page
            // navigation.
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                updateBrowserTabState()
            }
        }
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
            }
        }
    }

    /**
     * 初始化底部浏览器操作栏：
     * 从左到右：返回、前进、首页、刷新、设置。
     * - 返回：有历史则回退，否则回到资讯首页（关闭 WebView）；
     * - 前进：有前进历史则前进，否则忽略；
     * - 首页：关闭 WebView 回到资讯列表首页；
     * - 刷新：重新加载当前网页，在首页时重新拉取列表；
     * - 设置：展示插屏广告并滑出用户中心抽屉。
     */
    private fun setupBrowserTab() {
        bindBrowserTab(binding.btnTabBack) { navigateBack() }
        bindBrowserTab(binding.btnTabForward) { navigateForward() }
        bindBrowserTab(binding.btnTabHome) { showGameGrid() }
        bindBrowserTab(binding.btnTabRefresh) { refreshCurrentPage() }
        // Settings skips bindBrowserTab, so it uses the NEWS_SETTINGS_INTERS trigger instead of
        // NEWS_TAB_INTERS, and it opens the drawer after requesting the ad.
        binding.btnTabMenu.setOnClickListener {
            Log.d(TAG, "点击设置：先拉插屏，再滑出用户中心抽屉")
            // 底部导航栏「设置」：展示插屏广告 news_settings_inters
            showTabInterstitialAd(AdTrigger.NEWS_SETTINGS_INTERS)
            // 滑出用户中心抽屉（含：关于我们 / 查看版本号 / 客服）
            showUserCenterDrawer()
        }
        // At this point isWebViewVisible is false, so both the back and forward icons start at 0.3
        // alpha.
        updateBrowserTabState()
    }

    /**
     * 绑定底部导航项点击：执行原 action 后展示插屏广告。
     */
    private fun bindBrowserTab(view: View, action: () -> Unit) {
        // The navigation runs before the interstitial is requested, so the page change has already
        // happened when the ad appears.
        view.setOnClickListener {
            action()
            showTabInterstitialAd(AdTrigger.NEWS_TAB_INTERS)
        }
    }

    /**
     * 底部导航栏点击后展示插屏广告。
     *
     * @param triggerPoint 广告点位（如 NEWS_SETTINGS_INTERS / NEWS_TAB_INTERS）
     */
    private fun showTabInterstitialAd(triggerPoint: AdTrigger) {
        Log.d(TAG, "底部导航栏点击，插入插屏广告（${triggerPoint.value}）")
        AdHelper.showInterstitialAd(
            activity = this,
            trigger = triggerPoint.value,
            onAdClosed = { Log.d(TAG, "底部导航栏插屏广告已关闭") },
            animate = true
        )
    }

    /** 浏览器式「返回」：WebView 有历史优先回退网页，否则回到资讯首页。 */
    private fun navigateBack() {
        // Checking the flag first means the hidden WebView's history is ignored while the grid is
        // shown. Back on the grid just calls showGameGrid again.
        if (isWebViewVisible && binding.webView.canGoBack()) {
            Log.d(TAG, "浏览器后退：${binding.webView.url}")
            binding.webView.goBack()
        } else {
            Log.d(TAG, "浏览器已到历史栈底，回到资讯首页")
            showGameGrid()
        }
    }

    /** 浏览器式「前进」：有前进历史才执行，否则忽略。 */
    private fun navigateForward() {
        // While the grid is shown, forward does nothing, even if the hidden WebView still has
        // forward history.
        if (isWebViewVisible && binding.webView.canGoForward()) {
            Log.d(TAG, "浏览器前进：${binding.webView.url}")
            binding.webView.goForward()
        } else {
            Log.d(TAG, "浏览器无前进历史，忽略")
        }
    }

    /** 浏览器式「刷新」：有 WebView 时 reload；无时重新拉取资讯列表。 */
    private fun refreshCurrentPage() {
        // The same button reloads the web page or refreshes the game list, depending on which view
        // is visible.
        if (isWebViewVisible) {
            Log.d(TAG, "重载网页：${binding.webView.url}")
            binding.webView.reload()
        } else {
            Log.d(TAG, "在资讯首页，重新拉取游戏列表")
            newsViewModel.refresh()
        }
    }

    /** 按当前状态刷新前进/后退按钮的可用样式（可用时不透明，不可用降透明度）。 */
    private fun updateBrowserTabState() {
        // Example: right after opening a single page, canGoBack is false, so back is dimmed to
        // 0.3. Tapping it still works, because navigateBack falls back to showGameGrid.
        val canBack = isWebViewVisible && binding.webView.canGoBack()
        val canForward = isWebViewVisible && binding.webView.canGoForward()
        binding.btnTabBack.alpha = if (canBack) TAB_ICON_ENABLED_ALPHA else TAB_ICON_DISABLED_ALPHA
        binding.btnTabForward.alpha = if (canForward) TAB_ICON_ENABLED_ALPHA else TAB_ICON_DISABLED_ALPHA
    }

    /** 布局最终 measure 后展示 sdk 广告，限制最大高度为 160dp。 */
    private fun setupBottomAd() {
        // The 160 dp cap is converted to pixels and truncated by toInt. At density 1.5 this gives
        // 240 px; at 2.625 it gives 420 px.
        val maxHeightPx = (MAX_FEED_AD_HEIGHT_DP * resources.displayMetrics.density).toInt()
        binding.layoutAdSdk.setMaxHeightPx(maxHeightPx)
        AdHelper.showFeedAd(
            activity = this,
            adContainer = binding.layoutAdSdk,
            trigger = AdTrigger.NEWS_BOTTOM_FEED.value
        )
    }

    /**
     * 展示页面插屏广告（news_page_inters）。
     */
    private fun showPageInterstitialAd() {
        Log.d(TAG, "展示页面插屏广告")
        AdHelper.showInterstitialAd(
            activity = this,
            trigger = AdTrigger.NEWS_PAGE_INTERS.value,
            animate = true,
            onAdClosed = {
                // 关闭回调仅记录日志
                Log.d(TAG, "页面插屏广告已关闭")
            }
        )
    }

    /**
     * 搜索成功加载网页后，延时展示搜索结果页插屏广告（news_search_result_inters）。
     */
    private fun showSearchResultInterstitialAd() {
        Log.d(TAG, "展示搜索结果页插屏广告")
        AdHelper.showInterstitialAd(
            activity = this,
            trigger = AdTrigger.NEWS_SEARCH_RESULT_INTERS.value,
            animate = true,
            onAdClosed = {
                // 关闭回调仅记录日志
                Log.d(TAG, "搜索结果页插屏广告已关闭")
            }
        )
    }

    /** 滑出用户中心抽屉：关于我们 / 查看版本号 / 客服。 */
    private fun showUserCenterDrawer() {
        Log.d(TAG, "展示用户中心抽屉")
        // The three callbacks go in order: about us, version and customer service. The first and
        // last open external links in the system browser.
        userCenterDrawer.show(
            {
                Log.d(TAG, "用户中心 - 关于我们：跳转浏览器 $ABOUT_US_URL")
                openInBrowser(ABOUT_US_URL)
            },
            {
                Log.d(TAG, "用户中心 - 查看版本号")
                showVersionToast()
            },
            {
                Log.d(TAG, "用户中心 - 客服：跳转浏览器 $SERVICE_URL")
                openInBrowser(SERVICE_URL)
            }
        )
    }

    /** 用系统浏览器打开链接，失败时吐司提示。 */
    private fun openInBrowser(url: String) {
        // Any exception, for example when no app can handle ACTION_VIEW, ends in a warning log and
        // a toast, not a crash.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Log.w(TAG, "跳转浏览器失败：$url", e)
            showToast(R.string.user_center_open_browser_failed)
        }
    }

    /** 吐司展示当前版本号，获取失败时显示「-」。 */
    private fun showVersionToast() {
        // versionName can itself be null. Both that case and a lookup failure show "-".
        val versionName: String? = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            Log.w(TAG, "获取版本号失败", e)
            null
        }
        showToast(getString(R.string.user_center_version, versionName ?: "-"))
    }

    private fun observeViewModel() {
        // A full list replaces the adapter contents and shows the empty hint for an empty list.
        // appendGames only appends pages and leaves the hint alone.
        newsViewModel.games.observe(this) { list ->
            newsGameAdapter.submitList(list)
            binding.tvEmptyHint.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
        newsViewModel.appendGames.observe(this) { list -> newsGameAdapter.appendList(list) }
        newsViewModel.loadState.observe(this) { state -> newsGameAdapter.setLoadState(state) }
        // The null check ignores a null value. After one toast the error is cleared through the
        // ViewModel, so the same message is not shown again when the observer fires anew.
        newsViewModel.error.observe(this) { errorMsg ->
            if (errorMsg != null) {
                showToast(getString(R.string.list_load_failed_toast, errorMsg))
                newsViewModel.clearError()
            }
        }
    }

    /** 展示 WebView 并加载指定 URL；同步刷新底部浏览器操作栏的前进/后退可用状态。 */
    private fun showWebView(url: String) {
        // The flag is set before the tab update. loadUrl is asynchronous, so this update still
        // sees the old history, and doUpdateVisitedHistory corrects the alpha once the page
        // commits.
        isWebViewVisible = true
        binding.layoutGridPage.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
        binding.webView.loadUrl(url)
        updateBrowserTabState()
    }

    /** 回到资讯首页（关闭 WebView），保留当前列表状态；同步刷新前进/后退按钮状态。 */
    private fun showGameGrid() {
        // stopLoading halts a page in progress but keeps the WebView's history. A later
        // showWebView adds to that history instead of starting fresh.
        isWebViewVisible = false
        binding.webView.visibility = View.GONE
        binding.webView.stopLoading()
        binding.layoutGridPage.visibility = View.VISIBLE
        updateBrowserTabState()
        // The list is not reloaded here; the empty hint is recomputed from the games value already
        // held, and null counts as empty.
        val emptyState = newsViewModel.games.value.isNullOrEmpty()
        binding.tvEmptyHint.visibility = if (emptyState) View.VISIBLE else View.GONE
    }

    /**
     * 调优完成后在 WebView 内加载游戏官网（后端下发的落地地址）。
     * 若 URL 为空则不跳转，记录日志并吐司提示。
     */
    private fun openGameInWebView(gameUrl: String?) {
        // A null or blank URL leaves the grid in place and shows a toast instead of an empty
        // WebView.
        if (gameUrl.isNullOrBlank()) {
            Log.w(TAG, "调优完成，但后端未下发落地地址，本次不跳转")
            showToast(R.string.tune_open_failed_toast)
            return
        }
        Log.d(TAG, "调优完成，在 WebView 打开游戏官网 $gameUrl")
        showWebView(gameUrl)
    }

    /**
     * Case order matters. An open tuning dialog takes the back key first, then web history, then
     * leaving the web view; only on the grid does back close the activity.
     */
    override fun onBackPressed() {
        when {
            // 弹窗优先拦截，交给基类处理
            tuneFlow.isShowing() -> super.onBackPressed()
            isWebViewVisible && binding.webView.canGoBack() -> binding.webView.goBack()
            isWebViewVisible -> showGameGrid()
            else -> super.onBackPressed()
        }
    }

    /**
     * The handler is cleared first, so a pending page (1000 ms) or search-result (500 ms)
     * interstitial cannot fire after close. The WebView is destroyed before super.onDestroy.
     */
    override fun onDestroy() {
        // 清理延时回调，避免页面关闭后插屏广告误触发
        handler.removeCallbacksAndMessages(null)
        tuneFlow.release()
        userCenterDrawer.dismiss()
        // 显式释放广告容器内 SDK 视图
        AdHelper.releaseAdContainer(binding.layoutAdSdk)
        binding.webView.destroy()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "NewsActivity"
        /**
         * Used both as the grid column count and as the footer's span size.
         */
        private const val GRID_SPAN_COUNT = 5
        private const val MAX_FEED_AD_HEIGHT_DP = 160
        /**
         * %s is replaced by the URI-encoded query in resolveNavigationUrl.
         */
        private const val SEARCH_URL_TEMPLATE = "https://cn.bing.com/search?q=%s"

        /** 搜索地址最多 500 字。 */
        private const val ADDRESS_MAX_LENGTH = 500
        /**
         * Delay from initView to the page interstitial.
         */
        private const val PAGE_INTERSTITIAL_DELAY_MS = 1_000L
        /**
         * Compared against the lower-cased input, so these must stay lower case.
         */
        private const val SCHEME_HTTP = "http://"
        private const val SCHEME_HTTPS = "https://"

        /** 识别域名（可带端口和路径）。 */
        private val DOMAIN_PATTERN = Regex("^[a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?(\\.[a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?)*\\.[a-zA-Z]{2,}(:\\d{1,5})?(/\\S*)?$")

        /** 识别 IPv4 地址（可带端口和路径）。 */
        private val IPV4_PATTERN = Regex("^(\\d{1,3}\\.){3}\\d{1,3}(:\\d{1,5})?(/\\S*)?$")

        /** 用户中心 - 关于我们：用系统浏览器打开的链接。 */
        private const val ABOUT_US_URL = "https://game-portal.example"

        /** 用户中心 - 客服：用系统浏览器打开的链接。 */
        private const val SERVICE_URL = "https://game-portal.example"

        /** 前进/后退按钮可用态透明度。 */
        private const val TAB_ICON_ENABLED_ALPHA = 1f

        /** 前进/后退按钮不可用态透明度（降低对比，提示不可用）。 */
        private const val TAB_ICON_DISABLED_ALPHA = 0.3f

        /**
         * 搜索成功跳转网页后，延时展示搜索结果页插屏广告的延迟。
         */
        private const val SEARCH_INTERSTITIAL_DELAY_MS = 500L
    }
}
