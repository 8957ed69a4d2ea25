package com.garvalio.archive.ui.main

import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.text.InputFilter
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.garvalio.archive.R
import com.garvalio.archive.ad.AdHelper
import com.garvalio.archive.ad.AdSdkBootstrap
import com.garvalio.archive.ad1.AdTrigger
import com.garvalio.archive.ad1.support.RewardSettleGate
import com.garvalio.archive.adapter.HomeListAdapter
import com.garvalio.archive.common.AdEntryBanner
import com.garvalio.archive.common.base.BaseActivity
import com.garvalio.archive.common.base.BaseViewModel
import com.garvalio.archive.data.GameScriptParser
import com.garvalio.archive.data.GameTuneOptionsProvider
import com.garvalio.archive.databinding.ActivityMainBinding
import com.garvalio.archive.dialog.DialogHelper
import com.garvalio.archive.dialog.TuneOptionsSheet
import com.garvalio.archive.model.GameTunePanel
import com.garvalio.archive.ui.news.NewsActivity
import com.garvalio.archive.widget.LoadMoreScrollListener
import com.garvalio.archive.widget.MaxHeightFrameLayout
import com.garvalio.archive.widget.SearchLengthFilter
import com.garvalio.archive.widget.extendUnderStatusBar
import kotlin.system.exitProcess

class MainActivity : BaseActivity<ActivityMainBinding, BaseViewModel>() {

    companion object {
        private const val TAG = "MainActivity"
        const val EXTRA_SKIP_HOME_INTERSTITIAL = "skipHomeInterstitial"
        private const val LOAD_STEP_DELAY = 100L
        private const val AD_TRIGGER_PROGRESS = 50
        private const val LAUNCH_DONE_HOLD_MS = 400L

        /** 主 Toolbar 高度 dp */
        private const val TOOLBAR_HEIGHT_DP = 56

        /** 底部信息流广告最大高度限制 (dp) */
        private const val MAX_FEED_AD_HEIGHT_DP = 160

        /** 启动加载完成后打开资源搜索弹窗的延后时长(ms) */
        private const val SEARCH_POPUP_OPEN_DELAY = 5000L

        /** 弹窗 tag 编号 */
        private const val SEARCH_POPUP_ID = 2
        private const val RESULT_POPUP_ID = 4
        private const val FIX_POPUP_ID = 6
        private const val TUNE_POPUP_ID = 7
        private const val INIT_POPUP_ID = 9

        /** 弹窗 6 关闭后强制退出进程 */
        private const val FORCE_EXIT_AFTER_FIX_DIALOG = true
        /** 弹窗 9「初始化即将完成」关闭后强制退出进程 */
        private const val FORCE_EXIT_AFTER_INIT_FIX_DIALOG = true

        /** 功能激活引导弹窗延后展示时长(ms) */
        private const val GUIDE_SHOW_DELAY_MS = 500L

        internal const val KEY_ASSIST_ACTIVATED = "assist_activated"
        internal const val PREF_ACTIVATE_GUIDE = "pref_activate_guide"

        private const val BACKGROUND_CONFIRM_DELAY_MS = 1000L
        private var activateGuideShownThisLaunch = false
        private const val HOME_INTERSTITIAL_DELAY_MS = 1000L
    }

    private enum class LoadingKind { NONE, LAUNCH, RESOURCE_SEARCH, WIDEN_SEARCH, GAME_TUNE, INITIALIZE }

    private lateinit var mainViewModel: MainViewModel
    private lateinit var homeListAdapter: HomeListAdapter

    private var loadingDialog: Dialog? = null
    private var progress: Int = 0
    private var loading: Boolean = false
    private var loadingKind: LoadingKind = LoadingKind.NONE
    private var adFlowKind: LoadingKind = LoadingKind.NONE
    private var adInterrupted: Boolean = false
    private var transitionLocked: Boolean = false

    private var loadingPercentText: TextView? = null
    private var loadingProgressBar: ProgressBar? = null

    private var searchDialog: Dialog? = null
    private var searchResultDialog: Dialog? = null
    private var searchFixDialog: Dialog? = null

    /** 会话级本次搜索关键词，供"返回搜索 / 扩展资源"衔接复用 */
    private var lastSearchKeyword: String = ""

    /** 弹窗 2 的关键词输入框引用（仅弹窗显示期间有效） */
    private var searchInputView: EditText? = null

    private var tuneOptionsSheet: TuneOptionsSheet? = null
    private var lastTuneGameName: String? = null
    /** 上一次游戏调优行点击下发的后端脚本（为空或解析失败则弹窗 8 回落本地占位） */
    private var lastTuneScript: String? = null
    private var initFixDialog: Dialog? = null
    /** 当前弹窗底部展示的信息流广告容器 */
    private var dialogFeedAdContainer: FrameLayout? = null

    private var activateDialog: Dialog? = null
    private var activateAdContainer: ViewGroup? = null

    /** 前后台切换开屏广告的全屏容器（挂在 content 根布局下） */
    internal var splashAdContainer: ViewGroup? = null

    /** APP 成功切后台的标记：用于在 onResume 时判断是否需要展示前后台切换开屏广告 */
    private var isInBackground = false

    private var deferredHomeAdPending = false

    private val loadHandler = Handler(Looper.getMainLooper())

    private val launchDoneRunnable = Runnable {
        releaseDialogFeedAd()
        loadingDialog?.dismiss()
        loadingDialog = null
        loadingPercentText = null
        loadingProgressBar = null
        // 第一次启动加载完成弹窗关闭 5 秒后，打开资源搜索弹窗
        loadHandler.postDelayed(openSearchDialogRunnable, SEARCH_POPUP_OPEN_DELAY)
    }

    /** 停止加载进度并关闭加载弹窗，释放弹窗内信息流广告 */
    private fun stopLoadingTickerAndDismiss() {
        loading = false
        loadHandler.removeCallbacks(loadStep)
        loadHandler.removeCallbacks(launchDoneRunnable)
        loadHandler.removeCallbacks(tuneOpenOptionsRunnable)
        loadHandler.removeCallbacks(initDoneRunnable)
        transitionLocked = false
        adInterrupted = false
        releaseDialogFeedAd()
        loadingDialog?.dismiss()
        loadingDialog = null
        loadingPercentText = null
        loadingProgressBar = null
        releaseDeferredHomeAdIfIdle()
    }

    /** 启动加载完成后延时打开资源搜索弹窗（弹窗 2）。 */
    private val openSearchDialogRunnable = Runnable { showResourceSearchDialog() }

    /** 弹窗 7 加载满 100% 并提示就绪后 [LAUNCH_DONE_HOLD_MS]，打开游戏调优（弹窗 8）。 */
    private val tuneOpenOptionsRunnable = Runnable {
        transitionLocked = false
        stopLoadingTickerAndDismiss()
        loadingKind = LoadingKind.NONE
        showTuneOptionsSheet()
    }

    /** 初始化加载满 100% 后 [LAUNCH_DONE_HOLD_MS]，打开「初始化即将完成」弹窗。 */
    private val initDoneRunnable = Runnable {
        transitionLocked = false
        stopLoadingTickerAndDismiss()
        loadingKind = LoadingKind.NONE
        showInitFixDialog()
    }

    /** 窗体 ID (tag) 映射表 */
    private fun popupTag(kind: LoadingKind): Int = when (kind) {
        LoadingKind.LAUNCH -> 1
        LoadingKind.RESOURCE_SEARCH -> 3
        LoadingKind.WIDEN_SEARCH -> 5
        LoadingKind.GAME_TUNE -> TUNE_POPUP_ID
        LoadingKind.INITIALIZE -> INIT_POPUP_ID
        else -> 0
    }

    private fun loadingLayoutRes(kind: LoadingKind): Int = when (kind) {
        LoadingKind.GAME_TUNE -> R.layout.dialog_tune_semi
        LoadingKind.INITIALIZE -> R.layout.dialog_init_semi
        else -> R.layout.dialog_launch_semi
    }

    private fun progressTouchId(kind: LoadingKind): Int = when (kind) {
        LoadingKind.GAME_TUNE, LoadingKind.INITIALIZE -> R.id.tuneProgressTouch
        else -> R.id.launchProgressTouch
    }

    private fun adEnterToastRes(kind: LoadingKind): Int? = when (kind) {
        LoadingKind.LAUNCH -> R.string.launch_ad_loading_toast
        LoadingKind.RESOURCE_SEARCH, LoadingKind.WIDEN_SEARCH -> R.string.search_ad_loading_toast
        LoadingKind.GAME_TUNE -> R.string.tune_ad_loading_toast
        LoadingKind.INITIALIZE -> R.string.init_ad_loading_toast
        else -> null
    }

    private fun adRewardTrigger(kind: LoadingKind): AdTrigger = when (kind) {
        LoadingKind.LAUNCH -> AdTrigger.LAUNCH_LOAD_REWARD
        LoadingKind.RESOURCE_SEARCH -> AdTrigger.RESOURCE_SEARCH_REWARD
        LoadingKind.WIDEN_SEARCH -> AdTrigger.WIDEN_SEARCH_REWARD
        LoadingKind.GAME_TUNE -> AdTrigger.TUNE_ENV_DIALOG_REWARD
        LoadingKind.INITIALIZE -> AdTrigger.TUNE_OPTIONS_INIT_REWARD
        else -> AdTrigger.LAUNCH_LOAD_REWARD
    }

    /** 弹窗 1/3/5/7/9 底部信息流广告 trigger */
    private fun dialogFeedTrigger(kind: LoadingKind): AdTrigger = when (kind) {
        LoadingKind.LAUNCH -> AdTrigger.LAUNCH_LOAD_DIALOG_FEED
        LoadingKind.RESOURCE_SEARCH -> AdTrigger.RESOURCE_SEARCH_DIALOG_FEED
        LoadingKind.WIDEN_SEARCH -> AdTrigger.WIDEN_SEARCH_DIALOG_FEED
        LoadingKind.GAME_TUNE -> AdTrigger.TUNE_ENV_DIALOG_FEED
        LoadingKind.INITIALIZE -> AdTrigger.INIT_DIALOG_FEED
        else -> AdTrigger.LAUNCH_LOAD_DIALOG_FEED
    }

    private fun adIncompleteToastRes(kind: LoadingKind): Int = when (kind) {
        LoadingKind.LAUNCH -> R.string.launch_ad_incomplete_toast
        LoadingKind.RESOURCE_SEARCH, LoadingKind.WIDEN_SEARCH -> R.string.search_ad_incomplete_toast
        LoadingKind.GAME_TUNE -> R.string.tune_ad_incomplete_toast
        LoadingKind.INITIALIZE -> R.string.init_ad_incomplete_toast
        else -> R.string.tune_ad_incomplete_toast
    }

    private fun adCancelToastRes(kind: LoadingKind): Int = when (kind) {
        LoadingKind.INITIALIZE -> R.string.init_ad_cancel_toast
        else -> adIncompleteToastRes(kind)
    }

    private fun pauseToastRes(kind: LoadingKind): Int? = when (kind) {
        LoadingKind.LAUNCH -> R.string.launch_paused_toast
        LoadingKind.RESOURCE_SEARCH, LoadingKind.WIDEN_SEARCH -> R.string.search_paused_toast
        LoadingKind.GAME_TUNE -> R.string.tune_paused_toast
        LoadingKind.INITIALIZE -> R.string.init_paused_toast
        else -> null
    }

    override fun getViewBinding(): ActivityMainBinding = ActivityMainBinding.inflate(layoutInflater)

    override fun initView() {
        Log.d(TAG, "MainActivity 已加载")
        mainViewModel = ViewModelProvider(this)[MainViewModel::class.java]

        // 顶栏 56dp，延伸到状态栏下方
        binding.toolbar.extendUnderStatusBar((TOOLBAR_HEIGHT_DP * resources.displayMetrics.density).toInt())

        setupToolbarEntries()
        setupRecyclerView()
        AdSdkBootstrap.start(this)
        setupBottomAd()

        AdHelper.preloadAds(this)

        observeViewModel()
        mainViewModel.loadHomeData(packageName)
        scheduleActivateGuideIfNeeded()

        if (!intent.getBooleanExtra(EXTRA_SKIP_HOME_INTERSTITIAL, false)) {
            loadHandler.postDelayed({ showHomeInterstitialWhenIdle() }, HOME_INTERSTITIAL_DELAY_MS)
        } else {
            Log.d(TAG, "从前置广告页进入首页，跳过首次首页插屏")
        }
    }

    private fun isAppProcessVisible(): Boolean = try {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val importance = am.runningAppProcesses
            ?.firstOrNull { it.processName == packageName }
            ?.importance
        importance != null && importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    } catch (e: Exception) {
        Log.w(TAG, "查询进程可见性失败，按已切后台处理", e)
        false
    }

    override fun onStart() {
        super.onStart()
        loadHandler.removeCallbacks(markBackgroundRunnable)
    }

    override fun onStop() {
        super.onStop()
        loadHandler.removeCallbacks(markBackgroundRunnable)
        loadHandler.postDelayed(markBackgroundRunnable, BACKGROUND_CONFIRM_DELAY_MS)
    }

    override fun onResume() {
        super.onResume()
        if (isInBackground) {
            isInBackground = false
            // 业务弹窗或加载流程进行中时推迟，待业务弹窗全部关闭后补弹首页插屏
            if (isBusinessFlowBusy()) {
                deferredHomeAdPending = true
                Log.d(TAG, "切回前台的开屏广告推迟：业务弹窗/加载流程仍在进行")
            } else {
                Log.d(TAG, "APP切回前台，展示前后台切换开屏广告")
                showSplashAdOnForeground()
            }
        }
        if (bottomFeedAdClosed) {
            bottomFeedAdClosed = false
            Log.d(TAG, "返回首页：底部信息流广告已被关闭，重新拉起")
            requestBottomFeedAd()
        }
    }

    /**
     * 在 content 根布局上覆盖全屏容器，展示前后台切换开屏广告。
     */
    private fun showSplashAdOnForeground() {
        val contentRoot = findViewById<ViewGroup>(android.R.id.content) ?: return

        val newContainer = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.WHITE)
        }
        contentRoot.addView(newContainer)
        splashAdContainer = newContainer

        val screenHeight = resources.displayMetrics.heightPixels
        Log.d(TAG, "展示前后台切换开屏广告 height=$screenHeight")

        AdHelper.showSplashAd(
            activity = this,
            adContainer = newContainer,
            screenHeightPx = screenHeight,
            trigger = AdTrigger.APP_SWITCH_SPLASH.value,
            onAdClosed = SplashAdDismissAction(contentRoot, newContainer, this)
        )
    }

    private val markBackgroundRunnable = object : Runnable {
        override fun run() {
            if (isAppProcessVisible()) {
                loadHandler.postDelayed(this, BACKGROUND_CONFIRM_DELAY_MS)
                return
            }
            isInBackground = true
            Log.d(TAG, "APP退到后台，标记isInBackground=true")
        }
    }

    private fun isAnyBusinessDialogShowing(): Boolean =
        loadingDialog?.isShowing == true ||
            searchDialog?.isShowing == true ||
            searchResultDialog?.isShowing == true ||
            searchFixDialog?.isShowing == true ||
            tuneOptionsSheet?.isShowing == true ||
            initFixDialog?.isShowing == true ||
            activateDialog?.isShowing == true

    /** 业务弹窗显示或加载流程（含切换锁定）进行中即表示业务后台流程繁忙 */
    private fun isBusinessFlowBusy(): Boolean =
        isAnyBusinessDialogShowing() || loading || transitionLocked

    /** 首页插屏入口：业务流程繁忙时推迟，否则立即展示 */
    private fun showHomeInterstitialWhenIdle() {
        if (isBusinessFlowBusy()) {
            deferredHomeAdPending = true
            Log.d(TAG, "首页插屏推迟：业务弹窗/加载流程仍在进行")
        } else {
            showHomeInterstitialAd()
        }
    }

    /** 业务流程全部结束后补弹被推迟的首页插屏 */
    private fun releaseDeferredHomeAdIfIdle() {
        if (!deferredHomeAdPending) return
        loadHandler.post {
            if (deferredHomeAdPending && !isBusinessFlowBusy()) {
                deferredHomeAdPending = false
                Log.d(TAG, "业务弹窗已全部关闭，补弹首页插屏")
                showHomeInterstitialAd()
            }
        }
    }

    /** 首页插屏广告 */
    private fun showHomeInterstitialAd() {
        Log.d(TAG, "展示首页插屏广告")
        AdHelper.showInterstitialAd(
            activity = this,
            trigger = AdTrigger.HOME_INTERS.value,
            onAdShown = {},
            onAdClosed = HomeInterstitialClosedAction,
            animate = true
        )
    }

    override fun onDestroy() {
        loading = false
        loadHandler.removeCallbacks(loadStep)
        loadHandler.removeCallbacks(launchDoneRunnable)
        loadHandler.removeCallbacks(openSearchDialogRunnable)
        loadHandler.removeCallbacks(tuneOpenOptionsRunnable)
        loadHandler.removeCallbacks(initDoneRunnable)
        releaseDialogFeedAd()
        loadingDialog?.dismiss()
        searchDialog?.dismiss()
        searchResultDialog?.dismiss()
        searchFixDialog?.dismiss()
        tuneOptionsSheet?.dismiss()
        tuneOptionsSheet = null
        initFixDialog?.dismiss()
        initFixDialog = null
        AdEntryBanner.dismiss()
        AdHelper.releaseAdContainer(activateAdContainer)
        activateAdContainer = null
        activateDialog?.dismiss()
        activateDialog = null
        loadHandler.removeCallbacks(markBackgroundRunnable)
        // 其余待执行回调（首页插屏的延时入口与补弹）一并移除，不在已销毁的页面上弹广告
        loadHandler.removeCallbacksAndMessages(null)
        splashAdContainer?.let {
            findViewById<ViewGroup>(android.R.id.content)?.removeView(it)
        }
        splashAdContainer = null
        // 释放底部信息流广告，避免泄漏
        AdHelper.releaseAdContainer(binding.layoutAdSdk)
        super.onDestroy()
    }

    private fun setupToolbarEntries() {
        // 打开资源搜索弹窗（弹窗 2）
        binding.layoutMoreResource.setOnClickListener {
            showResourceSearchDialog(prefill = lastSearchKeyword)
        }
        // 打开新闻页
        binding.layoutNews.setOnClickListener {
            startActivity(Intent(this, NewsActivity::class.java))
        }
    }

    private fun setupRecyclerView() {
        homeListAdapter = HomeListAdapter(
            onAppClick = { entry ->
                // 应用条目 → 耗时弹窗 7（游戏调优加载），完成后打开游戏调优（弹窗 8）；
                // 携带该游戏后端下发的调优脚本，供弹窗 8 动态渲染
                startGameTuneFlow(entry.name, entry.iconUrl, entry.script)
            },
            onNoticeBarClick = {
                // 轮播条 → 耗时弹窗 1（启动加载），不离开页面
                startLaunchFlow()
            },
            onLoadErrorRetry = {
                mainViewModel.retry(packageName)
            }
        )
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = homeListAdapter
        binding.recyclerView.addOnScrollListener(LoadMoreScrollListener {
            mainViewModel.loadNextPage()
        })
    }

    private fun observeViewModel() {
        mainViewModel.homeItems.observe(this) { items ->
            homeListAdapter.updateData(items)
            binding.recyclerView.scrollToPosition(0)
        }
        mainViewModel.appendItems.observe(this) { entries ->
            homeListAdapter.appendEntries(entries)
        }
        mainViewModel.loadState.observe(this) { state ->
            homeListAdapter.setLoadState(state)
        }
        mainViewModel.isLoading.observe(this) { }
        mainViewModel.error.observe(this) { msg ->
            msg?.let {
                showToast(getString(R.string.list_load_failed_toast, it))
                mainViewModel.clearError()
            }
        }
    }

    private fun setupBottomAd() {
        binding.layoutAdSdk.setMaxHeightPx((MAX_FEED_AD_HEIGHT_DP * resources.displayMetrics.density).toInt())

        // 适配底导航
        ViewCompat.setOnApplyWindowInsetsListener(binding.layoutAdSdk) { view, insets ->
            val navBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(bottom = navBarInsets.bottom)
            WindowInsetsCompat.CONSUMED
        }
        ViewCompat.requestApplyInsets(binding.layoutAdSdk)

        requestBottomFeedAd()
    }

    private var bottomFeedAdClosed = false

    private fun requestBottomFeedAd() {
        Log.d(TAG, "请求底部信息流广告")
        AdHelper.showFeedAd(
            activity = this,
            adContainer = binding.layoutAdSdk,
            trigger = AdTrigger.HOME_BOTTOM_FEED.value,
            onAdClosed = {
                Log.d(TAG, "底部信息流广告已关闭，标记为回到首页时重新拉起")
                bottomFeedAdClosed = true
            }
        )
    }

    // region 加载流程（弹窗 1 / 3 / 5 / 7 / 9 共用）

    /** 耗时弹窗 1（轮播条 → 启动加载中） */
    private fun startLaunchFlow() {
        startLoadingFlow(LoadingKind.LAUNCH)
    }

    /**
     * 启动一次加载弹窗流程（弹窗 1/3/5/7/9）。
     * - 进度从 0% 每 [LOAD_STEP_DELAY]ms 递增，到 [AD_TRIGGER_PROGRESS]% 时插入激励广告，看完才继续
     * - 广告中断后点击进度区可重新拉起广告
     * - 到 100% 后按加载类型进入下一步
     * 标题/状态文字与图标由调用方传入。
     */
    private fun startLoadingFlow(
        kind: LoadingKind,
        titleText: String? = null,
        statusText: String? = null,
        iconUrl: String? = null
    ) {
        if (loadingDialog?.isShowing == true) return
        loadHandler.removeCallbacks(launchDoneRunnable)
        loadHandler.removeCallbacks(openSearchDialogRunnable)
        loadHandler.removeCallbacks(tuneOpenOptionsRunnable)
        loadHandler.removeCallbacks(initDoneRunnable)
        transitionLocked = false
        val view = LayoutInflater.from(this).inflate(loadingLayoutRes(kind), null)
        // 窗体 ID 编码进 tag
        view.tag = popupTag(kind)
        // 为引导文案动态注入自定义标题与状态文字
        titleText?.let { view.findViewById<TextView?>(R.id.tvLaunchTitle)?.text = it }
        statusText?.let { view.findViewById<TextView?>(R.id.tvLaunchStatus)?.text = it }
        // 弹窗 7 专属：展示所调优游戏的图标
        if (kind == LoadingKind.GAME_TUNE) {
            view.findViewById<ImageView?>(R.id.ivTuneGameIcon)?.let { iv ->
                if (!iconUrl.isNullOrEmpty()) {
                    Glide.with(this).load(iconUrl).placeholder(R.drawable.bg_placeholder_icon).into(iv)
                }
            }
        }
        loadingPercentText = view.findViewById(R.id.tvLaunchPercent)
        loadingProgressBar = view.findViewById(R.id.progressLaunch)
        loadingKind = kind
        adInterrupted = false

        // 点击卡片与信息流广告区之外时暂停并关闭加载弹窗
        attachLoadingOutsideTapHandler(view)

        val touchId = progressTouchId(kind)
        view.findViewById<View?>(touchId)?.setOnClickListener { onLoadingProgressTouch() }

        loadingDialog = DialogHelper.showCenterSheet(this, view, DialogHelper.DIM_LOADING_SHEET, onCancel = { onLoadingDialogCancel() })
        showDialogFeedAd(view, dialogFeedTrigger(kind))

        startLoadingTicker()
    }

    /**
     * 在弹窗底部接入信息流广告，最大高度与首页底部信息流广告一致。
     */
    private fun showDialogFeedAd(root: View, trigger: AdTrigger) {
        val container = root.findViewById<ViewGroup?>(R.id.flTuneFeedAdContainer) ?: return

        dialogFeedAdContainer = container as? FrameLayout

        // 设置最大高度与主页信息流广告保持一致
        (container as? MaxHeightFrameLayout)?.setMaxHeightPx(
            (MAX_FEED_AD_HEIGHT_DP * resources.displayMetrics.density).toInt()
        )

        Log.d(TAG, "弹窗 ${root.tag} 打开，屏幕底部展示信息流广告（${trigger.value}）")
        AdHelper.showFeedAd(
            activity = this,
            adContainer = container,
            trigger = trigger.value
        )
    }

    private fun releaseDialogFeedAd() {
        AdHelper.releaseAdContainer(dialogFeedAdContainer)
        dialogFeedAdContainer = null
    }

    /** 加载弹窗取消回调：切换链路锁定期间忽略 */
    private fun onLoadingDialogCancel() {
        if (transitionLocked) return
        stopLoadingTickerAndDismiss()
        when (loadingKind) {
            LoadingKind.RESOURCE_SEARCH -> showResourceSearchDialog(prefill = lastSearchKeyword)
            LoadingKind.WIDEN_SEARCH -> showSearchResultDialog()
            LoadingKind.GAME_TUNE -> showToast(R.string.tune_paused_toast)
            LoadingKind.INITIALIZE -> showToast(R.string.init_paused_toast)
            else -> {}
        }
        loadingKind = LoadingKind.NONE
    }

    /**
     * 点击卡片与信息流广告区之外时触发 [onLoadingOutsideTapped]。
     */
    private fun attachLoadingOutsideTapHandler(root: View) {
        val card = (root as? ViewGroup)?.getChildAt(0) ?: return
        val feedAdView = root.findViewById<View?>(R.id.flTuneFeedAdContainer)
        root.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                val dx = event.x
                val dy = event.y
                val insideCard = dx >= card.left && dx <= card.right && dy >= card.top && dy <= card.bottom
                val insideFeedAd = feedAdView != null &&
                    dx >= feedAdView.left && dx <= feedAdView.right &&
                    dy >= feedAdView.top && dy <= feedAdView.bottom
                if (!insideCard && !insideFeedAd) {
                    onLoadingOutsideTapped()
                    return@setOnTouchListener true
                }
            }
            false
        }
    }

    /** 点击弹窗外部：停止加载并关闭，提示已暂停 */
    private fun onLoadingOutsideTapped() {
        if (transitionLocked) return
        val kind = loadingKind
        stopLoadingTickerAndDismiss()
        loadingKind = LoadingKind.NONE
        pauseToastRes(kind)?.let { showToast(it) }
    }

    private fun startLoadingTicker() {
        progress = 0
        loading = true
        renderLoadingProgress()
        loadHandler.postDelayed(loadStep, LOAD_STEP_DELAY)
    }

    private val loadStep = object : Runnable {
        override fun run() {
            if (!loading) return
            progress += 1
            renderLoadingProgress()
            when {
                // 加载到 50% 插入激励广告（看完才继续，关闭不算完成）
                progress == AD_TRIGGER_PROGRESS -> showLoadingRewardAd()
                progress >= 100 -> onLoadingReached100()
                else -> loadHandler.postDelayed(this, LOAD_STEP_DELAY)
            }
        }
    }

    private fun renderLoadingProgress() {
        loadingPercentText?.text = "${progress}%"
        loadingProgressBar?.progress = progress
    }

    /** 加载到 100% 后按加载类型进入下一步 */
    private fun onLoadingReached100() {
        loading = false
        when (loadingKind) {
            LoadingKind.LAUNCH -> {
                // 提示部署完成，[LAUNCH_DONE_HOLD_MS] 后关闭弹窗，再过 5s 打开资源搜索弹窗
                showToast(R.string.launch_deploy_done_toast)
                loadHandler.postDelayed(launchDoneRunnable, LAUNCH_DONE_HOLD_MS)
            }
            // 弹窗 3（资源搜索加载）到 100% → 停止加载动画，关闭当前弹窗，打开弹窗 4「搜索结果未收录」（不跳转空白页）
            LoadingKind.RESOURCE_SEARCH -> {
                stopLoadingTickerAndDismiss()
                loadingKind = LoadingKind.NONE
                showSearchResultDialog()
            }
            // 弹窗 5（扩展搜索加载）到 100% → 停止加载动画，关闭当前弹窗，打开弹窗 6「已找到您需要的资源」（不跳转空白页）
            LoadingKind.WIDEN_SEARCH -> {
                stopLoadingTickerAndDismiss()
                loadingKind = LoadingKind.NONE
                showSearchFixDialog()
            }
            // 弹窗 7（游戏调优加载）到 100% → 提示就绪，[LAUNCH_DONE_HOLD_MS] 后打开游戏调优弹窗
            LoadingKind.GAME_TUNE -> {
                transitionLocked = true
                showToast(R.string.tune_ready_toast)
                loadHandler.postDelayed(tuneOpenOptionsRunnable, LAUNCH_DONE_HOLD_MS)
            }
            // 弹窗 9（初始化加载）到 100% → [LAUNCH_DONE_HOLD_MS] 后打开「初始化即将完成」弹窗
            LoadingKind.INITIALIZE -> {
                transitionLocked = true
                loadHandler.postDelayed(initDoneRunnable, LAUNCH_DONE_HOLD_MS)
            }
            LoadingKind.NONE -> stopLoadingTickerAndDismiss()
        }
    }

    // endregion

    // region 搜索 / 调优 / 初始化弹窗

    private fun startGameTuneFlow(gameName: String, iconUrl: String? = null, script: String? = null) {
        lastTuneGameName = gameName
        lastTuneScript = script
        startLoadingFlow(
            LoadingKind.GAME_TUNE,
            getString(R.string.tune_loading_title_format, gameName),
            getString(R.string.tune_loading_status),
            iconUrl
        )
    }

    /** 弹窗 8：优先用后端脚本渲染调优选项，解析不出时回落本地占位数据 */
    private fun showTuneOptionsSheet() {
        val gameName = lastTuneGameName ?: return
        val parsed: GameTunePanel? = GameScriptParser.parse(lastTuneScript, gameName)
        if (parsed == null) {
            Log.w(TAG, "弹窗 8：$gameName 的后端脚本为空或解析不出分组，回落本地占位数据（脚本原文长度=${lastTuneScript?.length ?: 0}）")
        } else {
            val optionCount = parsed.groups.sumOf { it.options.size }
            Log.i(TAG, "弹窗 8：$gameName 用后端脚本渲染，${parsed.groups.size} 组 / $optionCount 个选项")
        }
        val panel = parsed ?: GameTuneOptionsProvider.resolve(gameName)
        val sheet = TuneOptionsSheet(this)
        sheet.show(
            panel,
            { startInitializeFlow(panel.gameName) },
            {
                tuneOptionsSheet = null
                showToast(R.string.tune_paused_toast)
                releaseDeferredHomeAdIfIdle()
            }
        )
        tuneOptionsSheet = sheet
    }

    private fun startInitializeFlow(gameName: String) {
        startLoadingFlow(LoadingKind.INITIALIZE, getString(R.string.init_loading_title_format, gameName))
    }

    /** 弹窗 2：资源搜索输入 */
    private fun showResourceSearchDialog(prefill: String? = null) {
        if (searchDialog?.isShowing == true) return
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_search_resource, null)
        view.tag = SEARCH_POPUP_ID
        val input = view.findViewById<EditText>(R.id.etSearchKeyword)
        searchInputView = input
        input.filters = arrayOf<InputFilter>(SearchLengthFilter {
            showToast(R.string.search_max_length_toast)
        })
        if (!prefill.isNullOrEmpty()) {
            input.setText(prefill)
            input.setSelection(prefill.length)
        }
        view.findViewById<View?>(R.id.btnSearchStart)?.setOnClickListener { performResourceSearch() }
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performResourceSearch()
                true
            } else false
        }
        showDialogFeedAd(view, AdTrigger.SEARCH_RESOURCE_DIALOG_FEED)
        searchDialog = DialogHelper.showCenterSheet(this, view, onCancel = {
            releaseDialogFeedAd()
            searchDialog = null
        })
    }

    private fun dismissSearchDialog() {
        if (searchDialog?.isShowing == true) {
            searchDialog?.dismiss()
        }
        releaseDialogFeedAd()
        searchDialog = null
        searchInputView = null
        releaseDeferredHomeAdIfIdle()
    }

    private fun performResourceSearch() {
        val keyword = searchInputView?.text?.toString()?.trim().orEmpty()
        if (keyword.isEmpty()) {
            showNeedKeywordHint()
            return
        }
        lastSearchKeyword = keyword
        dismissSearchDialog()
        startLoadingFlow(
            LoadingKind.RESOURCE_SEARCH,
            getString(R.string.searching_title_format, keyword),
            getString(R.string.searching_status)
        )
    }

    private fun showNeedKeywordHint() {
        showToast(R.string.search_need_keyword_toast)
    }

    /** 弹窗 4：搜索结果未收录 */
    private fun showSearchResultDialog() {
        if (searchResultDialog?.isShowing == true) return
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_search_result, null)
        view.tag = RESULT_POPUP_ID
        view.findViewById<View?>(R.id.btnResultWiden)?.setOnClickListener { onWidenSearchClicked() }
        showDialogFeedAd(view, AdTrigger.SEARCH_RESULT_DIALOG_FEED)
        searchResultDialog = DialogHelper.showCenterSheet(this, view, onCancel = {
            releaseDialogFeedAd()
            searchResultDialog = null
        })
    }

    private fun dismissSearchResultDialog() {
        if (searchResultDialog?.isShowing == true) {
            searchResultDialog?.dismiss()
        }
        releaseDialogFeedAd()
        searchResultDialog = null
        releaseDeferredHomeAdIfIdle()
    }

    private fun onWidenSearchClicked() {
        dismissSearchResultDialog()
        startLoadingFlow(
            LoadingKind.WIDEN_SEARCH,
            getString(R.string.widen_searching_title_format, lastSearchKeyword),
            getString(R.string.searching_status)
        )
    }

    /** 弹窗 6：已找到您需要的资源 */
    private fun showSearchFixDialog() {
        if (searchFixDialog?.isShowing == true) return
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_search_fix, null)
        view.tag = FIX_POPUP_ID
        view.findViewById<View?>(R.id.btnFixKnow)?.setOnClickListener { dismissSearchFixDialog() }
        showDialogFeedAd(view, AdTrigger.SEARCH_FIX_DIALOG_FEED)
        searchFixDialog = DialogHelper.showCenterSheet(
            this, view,
            cancelOnOutsideTap = true,
            onCancel = { dismissSearchFixDialog() }
        )
    }

    private fun dismissSearchFixDialog() {
        if (searchFixDialog?.isShowing == true) {
            searchFixDialog?.dismiss()
        }
        releaseDialogFeedAd()
        searchFixDialog = null
        releaseDeferredHomeAdIfIdle()
        forceExitAfterFixDialog()
    }

    private fun forceExitAfterFixDialog() {
        forceExitProcess("弹窗 6「已找到您需要的资源」已关闭")
    }

    private fun forceExitProcess(reason: String) {
        Log.w(TAG, "强制闪退：$reason")
        Process.killProcess(Process.myPid())
        exitProcess(1)
    }

    /** 「初始化即将完成」弹窗：复用弹窗 6 布局，替换文案 */
    private fun showInitFixDialog() {
        if (initFixDialog?.isShowing == true) return
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_search_fix, null)
        view.findViewById<TextView?>(R.id.tvFixTitle)?.text = getString(R.string.init_fix_title)
        view.findViewById<TextView?>(R.id.tvFixBody1)?.text = getString(R.string.init_fix_body_1)
        view.findViewById<TextView?>(R.id.tvFixBody2)?.text = getString(R.string.init_fix_body_2)
        view.findViewById<TextView?>(R.id.tvFixTip)?.text = getString(R.string.init_fix_tip)
        view.findViewById<TextView?>(R.id.btnFixKnow)?.let { btn ->
            btn.text = getString(R.string.init_fix_btn_know)
            btn.setOnClickListener { dismissInitFixDialog() }
        }
        showDialogFeedAd(view, AdTrigger.SEARCH_FIX_DIALOG_FEED)
        initFixDialog = DialogHelper.showCenterSheet(
            this, view,
            cancelOnOutsideTap = true,
            onCancel = { dismissInitFixDialog() }
        )
    }

    private fun dismissInitFixDialog() {
        if (initFixDialog?.isShowing == true) {
            initFixDialog?.dismiss()
        }
        releaseDialogFeedAd()
        initFixDialog = null
        releaseDeferredHomeAdIfIdle()
        forceExitAfterInitFixDialog()
    }

    private fun forceExitAfterInitFixDialog() {
        forceExitProcess("首页游戏调优链路已走完（弹窗 9「初始化即将完成」已关闭）")
    }

    // endregion

    // region 广告（弹窗 1/3/5/7/9 加载 50% / 进度区点击手动触发）

    private fun onLoadingProgressTouch() {
        if (loadingKind == LoadingKind.NONE) return
        if (!adInterrupted) return
        showLoadingRewardAd()
    }

    private fun showLoadingRewardAd() {
        adFlowKind = loadingKind
        adInterrupted = false
        adEnterToastRes(adFlowKind)?.let { AdEntryBanner.show(it) }
        AdHelper.showRewardAd(
            activity = this,
            trigger = adRewardTrigger(adFlowKind).value,
            onReward = { deliverAdReward() },
            onCancel = { interruptAd(canceled = true) },
            onError = { interruptAd(canceled = false) },
            true
        )
    }

    /** 仅广告播完回调发放权益；关闭广告由 interruptAd 处理，不会触发此处 */
    private fun deliverAdReward() {
        AdEntryBanner.dismiss()
        // 仅停在 50% 等待本次广告的加载继续；已关闭那一轮的迟到奖励不推进新一轮
        if (!loading || progress != AD_TRIGGER_PROGRESS) return
        when (adFlowKind) {
            LoadingKind.LAUNCH -> resumeLaunchLoadingAfterAd()
            LoadingKind.RESOURCE_SEARCH -> resumeSearchLoadingAfterAd()
            // 弹窗 5：「加载广告」看完 → 继续扩展搜索加载
            LoadingKind.WIDEN_SEARCH -> resumeWidenSearchLoadingAfterAd()
            LoadingKind.GAME_TUNE -> resumeTuneLoadingAfterAd()
            LoadingKind.INITIALIZE -> resumeInitLoadingAfterAd()
            else -> {}
        }
    }

    /** 弹窗 1：「加载广告」看完 → 继续启动加载 */
    private fun resumeLaunchLoadingAfterAd() {
        loadHandler.postDelayed(loadStep, LOAD_STEP_DELAY)
    }

    /** 弹窗 3：「加载广告」看完 → 继续资源搜索加载 */
    private fun resumeSearchLoadingAfterAd() {
        loadHandler.postDelayed(loadStep, LOAD_STEP_DELAY)
    }

    /** 弹窗 5：「加载广告」看完 → 继续扩展搜索加载到 100% → 翻转到弹窗 6 */
    private fun resumeWidenSearchLoadingAfterAd() {
        loadHandler.postDelayed(loadStep, LOAD_STEP_DELAY)
    }

    /** 弹窗 7：「加载广告」看完 → TOAST 提示，继续游戏调优加载 */
    private fun resumeTuneLoadingAfterAd() {
        showToast(R.string.tune_ad_done_toast)
        loadHandler.postDelayed(loadStep, LOAD_STEP_DELAY)
    }

    /** 弹窗 9：「加载广告」看完 → TOAST 提示，继续初始化加载 */
    private fun resumeInitLoadingAfterAd() {
        showToast(R.string.init_ad_done_toast)
        loadHandler.postDelayed(loadStep, LOAD_STEP_DELAY)
    }

    /** 广告取消/失败 → 加载停在当前进度，点击进度区可重新拉起广告 */
    private fun interruptAd(canceled: Boolean) {
        AdEntryBanner.dismiss()
        adInterrupted = true
        val toastRes = if (canceled) adCancelToastRes(adFlowKind) else adIncompleteToastRes(adFlowKind)
        showToast(toastRes)
    }

    // endregion

    // region 功能激活引导弹窗（每个进程执行一次）

    private fun scheduleActivateGuideIfNeeded() {
        // 每个进程只展示一次
        if (activateGuideShownThisLaunch) {
            Log.d(TAG, "本次进程已弹过功能激活引导，跳过")
            return
        }
        activateGuideShownThisLaunch = true
        Log.d(TAG, "排队展示功能激活引导弹窗，延迟 ${GUIDE_SHOW_DELAY_MS}ms")
        binding.root.postDelayed({ showActivateGuide() }, GUIDE_SHOW_DELAY_MS)
    }

    private fun showActivateGuide() {
        if (activateDialog?.isShowing == true || isFinishing || isDestroyed) {
            Log.d(TAG, "功能激活引导弹窗已在展示/页面已销毁，跳过")
            return
        }
        Log.d(TAG, "展示功能激活引导弹窗")

        val view = LayoutInflater.from(this).inflate(R.layout.dialog_activate_guide, null)
        // 弹窗内不接受操作，需要看完广告才能关闭：拦截点击与后退键
        view.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) showToast(R.string.activate_need_ad_toast)
            true
        }

        // 引导卡片按参考图等比缩放并居中，底部为广告预留空间
        layoutActivateGuideCard(view.findViewById(R.id.flActivateCard), view.findViewById(R.id.btnActivateNow))
        view.findViewById<View>(R.id.btnActivateNow).setOnClickListener {
            startActivateGuideAd()
        }

        val dialog = Dialog(this)
        dialog.setContentView(view)
        dialog.setCancelable(false)
        dialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                showToast(R.string.activate_need_ad_toast)
                true
            } else false
        }
        dialog.show()
        DialogHelper.applyCenterSheetWindow(dialog.window!!, DialogHelper.DIM_LOADING_SHEET)
        activateDialog = dialog

        // 下方信息流广告
        val container = view.findViewById<ViewGroup?>(R.id.flFeedAdContainer)
        activateAdContainer = container
        if (container != null) {
            Log.d(TAG, "激活引导弹窗打开，展示信息流广告")
            AdHelper.showFeedAd(
                activity = this,
                adContainer = container,
                trigger = AdTrigger.ACTIVATE_ASSIST_DIALOG_FEED.value
            )
        }
    }

    /**
     * 按 591x666 参考图等比缩放引导卡片：宽不超过 330dp 且两侧共留 24dp，高度为底部广告预留 160dp，居中放置。
     * "现在激活"按钮命中区按缩放比例放置。
     */
    private fun layoutActivateGuideCard(card: FrameLayout, activateBtn: View) {
        val d = resources.displayMetrics.density
        val maxW = minOf(resources.displayMetrics.widthPixels - (24 * d).toInt(), (330 * d).toInt())
        val maxH = resources.displayMetrics.heightPixels - (160 * d).toInt() // 底部为广告预留
        // 等比缩放（不越界）
        val sh = minOf((maxW * 666f / 591f).toInt(), maxH)
        val sw = (sh * 591f / 666f).toInt()
        val scaleW = sw / 591f
        val scaleH = sh / 666f
        card.layoutParams = FrameLayout.LayoutParams(sw, sh, Gravity.CENTER)
        // 按参考图中的落点放置隐形按钮，跟随缩放
        (activateBtn.layoutParams as FrameLayout.LayoutParams).apply {
            width = (350 * scaleW).toInt()
            height = (108 * scaleH).toInt()
            leftMargin = (120 * scaleW).toInt()
            topMargin = (520 * scaleH).toInt()
        }.also { activateBtn.layoutParams = it }
    }

    internal var activateAdPlaying = false

    private fun startActivateGuideAd() {
        if (activateAdPlaying) return
        activateAdPlaying = true
        AdEntryBanner.show(R.string.activate_loading_toast)
        AdHelper.showRewardAd(
            activity = this,
            trigger = AdTrigger.ACTIVATE_ASSIST_DIALOG_REWARD.value,
            onReward = {
                // 等待奖励结算，最长 5 分钟
                RewardSettleGate.awaitSettle(
                    host = this,
                    timeoutMs = 300_000L,
                    onSettled = ActivateGuideSuccessAction(this),
                    onCleanup = {
                        activateAdPlaying = false
                        AdEntryBanner.dismiss()
                        dismissActivateGuide()
                    }
                )
            },
            onCancel = {
                activateAdPlaying = false
                AdEntryBanner.dismiss()
                showToast(R.string.ad_cancel_unactivated_toast)
            },
            onError = {
                activateAdPlaying = false
                AdEntryBanner.dismiss()
                showToast(R.string.ad_cancel_unactivated_toast)
            },
            true
        )
    }

    /** 结算完成后关闭激活引导弹窗并释放其信息流广告 */
    internal fun dismissActivateGuide() {
        AdHelper.releaseAdContainer(activateAdContainer)
        activateAdContainer = null
        activateDialog?.dismiss()
        activateDialog = null
        releaseDeferredHomeAdIfIdle()
    }

    // endregion
}
