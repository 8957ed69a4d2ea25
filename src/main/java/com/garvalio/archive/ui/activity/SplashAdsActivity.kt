/*
 * Hosts a pre-entry ad page where a SplashFragment lets the user trigger rewarded video ads, and
 * its complete() callback later opens MainActivity. An intent extra decides the startup path.
 * Either the page reuses configuration the previous screen already loaded, or it runs the chain
 * itself: ad SDK init, a config reload through SplashViewModel, then token validation or login,
 * then openApp, user info, balance and a behavior event. Each config result rebuilds the fragment
 * from the fresh adData until a reward ad has been requested; after that the live fragment and its
 * progress are kept. A reward view is added to the fragment only after RewardSettleGate settles,
 * and only if the reward was valid.
 */
package com.garvalio.archive.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.cssky.adadapter.model.AdEcpmInfo
import com.cssky.splash.data.SplashAdData
import com.cssky.splash.fragment.SplashFragment
import com.garvalio.archive.R
import com.garvalio.archive.ad1.AdIdGenerator
import com.garvalio.archive.ad1.AdShowManager
import com.garvalio.archive.ad1.AdTrigger
import com.garvalio.archive.ad1.App
import com.garvalio.archive.ad1.Config
import com.garvalio.archive.ad1.adaction.RewardAdStateDelegate
import com.garvalio.archive.ad1.support.AdSystemInfo
import com.garvalio.archive.ad1.support.AppDataManager
import com.garvalio.archive.ad1.support.GlideUtil
import com.garvalio.archive.ad1.support.LogUtil
import com.garvalio.archive.ad1.support.RewardSettleGate
import com.garvalio.archive.ad1.support.SpUtil
import com.garvalio.archive.ad1.support.SplashRunnableCompat
import com.garvalio.archive.ad1.support.mainHandler
import com.garvalio.archive.ad1.support.toAdSwitchConfig
import com.garvalio.archive.common.AdEntryBanner
import com.garvalio.archive.common.ToastUtil
import com.garvalio.archive.data.model.BehaviorTrigger
import com.garvalio.archive.databinding.ActivitySplashAdsBinding
import com.garvalio.archive.model.AdData
import com.garvalio.archive.ui.dialog.LoadingDialog
import com.garvalio.archive.ui.main.MainActivity
import com.garvalio.archive.viewmodel.SplashViewModel

class SplashAdsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashAdsBinding
    val TAG = "SplashAdsActivity"

    /**
     * Starts from whatever AppDataManager already holds and is replaced when a config result
     * arrives; while null, the fragment gets null image lists and the default button cooldown.
     */
    private var adData: AdData? = AppDataManager.adData

    /**
     * Generated once per activity instance, so every reward ad requested from this page carries
     * the same group id.
     */
    private val adGroupId = AdIdGenerator.generateIdForAdGroupId()
    /**
     * Always the constant 3, passed to the fragment as numberOfAds.
     */
    private val requiredAdCount get() = DEFAULT_LOOK_AD_NUM
    private val splashViewModel: SplashViewModel by lazy {
        ViewModelProvider(this).get(SplashViewModel::class.java)
    }

    /**
     * Assigned only by switchFragment, so it stays null until the first fragment is committed.
     */
    var splashFragment: SplashFragment? = null
    private var loadingDialog: LoadingDialog? = null
    private lateinit var splashListener: SplashFragment.SplashEventListener
    /**
     * Seeded from the intent and set to true when a config result arrives; observeStartupChain
     * reads it once to decide whether the login observers are registered.
     */
    private var initAllConfigSuccess: Boolean = false
    private var flowCompleted = false
    // 用户唤起过激励广告后置 true，此后配置重拉不再重建 Fragment。
    private var rewardShown = false
    /**
     * Together with lastToastAt, remembers the last toast that was actually shown, for the repeat
     * guard in showToast.
     */
    private var lastToastText: String? = null
    private var lastToastAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashAdsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initData()
    }

    private fun initData() {
        // A missing extra counts as false, so this page then takes over the whole startup chain.
        initAllConfigSuccess = intent.getBooleanExtra(EXTRA_INIT_ALL_CONFIG_SUCCESS, false)

        LogUtil.i(
            TAG,
            "SplashAdsActivity 已加载（initAllConfigSuccess=$initAllConfigSuccess）"
        )

        loadingDialog = LoadingDialog(this)

        // 打印前置广告页拿到的广告数据（仅日志）
        val localDesc = adData?.let { data ->
            "statusType=${data.statusType}, numberOfAds=${data.numberOfAds}, " +
                    "imageJson(${data.imageJson?.size ?: 0}张)=${data.imageJson}, " +
                    "progressImageJson(${data.progressImageJson?.size ?: 0}张)=${data.progressImageJson}"
        } ?: "null（服务端未下发，页面用本地兜底数据 + 本地设计图 ic_bg）"
        LogUtil.i(TAG, "前置广告页取到的服务端数据: $localDesc")
        LogUtil.i(TAG, "initAllConfigSuccess=$initAllConfigSuccess")

        // Must be assigned before any buildSplashFragment call, because that method attaches this
        // lateinit listener and would throw if it were unset.
        splashListener = object : SplashFragment.SplashEventListener {
            override fun showReward(hasLookAdNum: Int) {
                showRewardedVideoAd(hasLookAdNum)
            }

            override fun showToast(msg: String) {
                val now = SystemClock.elapsedRealtime()
                // Example: the same text shown at 10 s of elapsed time and requested again at 25 s
                // is dropped (15 s < 30 s); at 45 s it passes and resets the window. Dropped calls
                // do not move lastToastAt, so the window counts from the last toast shown.
                if (msg == lastToastText && now - lastToastAt < REPEAT_TOAST_GUARD_MS) {
                    LogUtil.d(TAG, "重复提示已节流：$msg")
                    return
                }
                lastToastText = msg
                lastToastAt = now
                ToastUtil.showMessage(msg)
            }

            // Records the finished flow, opens MainActivity and finishes this page, so Back does
            // not return here.
            override fun complete() {
                flowCompleted = true
                SpUtil.putBoolean(this@SplashAdsActivity, "FIRST_LOOK_ADS", true)
                // Read-modify-write that counts how many times the pre-ad flow has been completed.
                val userAdCount = SpUtil.getInt(this@SplashAdsActivity, "KEY_USER_LOOK_COUNT", 0)
                SpUtil.putInt(this@SplashAdsActivity, "KEY_USER_LOOK_COUNT", userAdCount + 1)
                val intent = Intent(this@SplashAdsActivity, MainActivity::class.java)
                // 告知 MainActivity 跳过首页插屏。
                intent.putExtra(MainActivity.EXTRA_SKIP_HOME_INTERSTITIAL, true)
                startActivity(intent)
                finish()
            }

            override fun loadImg(img: ImageView, url: String?) {
                LogUtil.i(
                    TAG,
                    "收到服务端前置广告图地址，交给 Glide 加载: url=$url"
                )
                GlideUtil.loadSplashImage(this@SplashAdsActivity, url, img)
            }

            override fun loadImg2(img: ImageView, url: String?) {
                GlideUtil.loadImage(this@SplashAdsActivity, url, img)
            }

            // Puts the bundled ic_bg first; when the server sent images, the log expects them to
            // replace it.
            override fun setImg(img: ImageView) {
                val serverCount = adData?.imageJson?.size ?: 0
                val hint =
                    if (serverCount > 0) "随后会被服务端图片覆盖" else "服务端没下发图，这就是页面最终显示的图"
                LogUtil.i(
                    TAG,
                    "铺本地设计图 ic_bg（服务端前置广告图 $serverCount 张，$hint）"
                )
                img.setImageResource(R.drawable.ic_bg)
            }
        }

        // Runs after the extra is read, because the observer setup checks initAllConfigSuccess to
        // decide whether to watch the login results.
        observeStartupChain()

        // 根据上一页是否已完成系统配置，决定当前页是否需要接管启动链路。
        if (!initAllConfigSuccess) {
            // 当前页接管完整启动链路：本地初始化 -> 广告SDK 初始化 -> 系统配置 -> 登录 -> openApp / findUserInfo / balance。
            App.initADSDK {
                // The SDK callback posts preLoad to the main handler, so reward preloading starts
                // on the main thread once the SDK is ready.
                LogUtil.d(TAG, "adSdk init success...")
                mainHandler.post { preLoad() }
            }
            // 先展示当前页样式与视图逻辑，等待配置返回后再刷新广告与用户信息。
            switchFragment(buildSplashFragment())
            // 当前页重拉系统配置与广告数据，返回后再继续后续业务链路。
            splashViewModel.loadAllConfiguration()
        } else {
            // 上一页已完成配置，当前页直接复用结果。
            preLoad()
            // Configuration is already available here, so preloading can start at once, before the
            // fragment is built.
            switchFragment(buildSplashFragment())
        }
    }

    private fun observeStartupChain() {
        // 系统配置与广告数据更新完成后，统一刷新当前页面内容。
        splashViewModel.allConfigResult.observe(this) { data ->
            LogUtil.i(
                TAG,
                "前置广告页重拉系统配置成功，接管启动链"
            )
            initAllConfigSuccess = true

            data.sys?.ad?.let { adConfig ->
                Config.setAdConfig(adConfig)
            }
            // Rebuilds the shared ad system info and the normal and member ad switch configs from
            // the fresh sys section; missing parts are passed on as null.
            AppDataManager.systemInfoData = AdSystemInfo(data.sys?.ad)
            AppDataManager.setUserAdConfigs(
                normal = data.sys?.userAdConfigNormal?.toAdSwitchConfig(),
                member = data.sys?.userAdConfigMember?.toAdSwitchConfig()
            )
            // The SDK is initialised again here, now that the ad config has been stored.
            App.initADSDK {
                LogUtil.d(TAG, "adSdk init success...")
            }

            adData = data.advertisement
            AppDataManager.adData = adData
            // A missing or non-numeric id, such as "12a", yields 0.
            App.adId = data.sys?.ad?.id?.toIntOrNull() ?: 0
            SpUtil.putInt(this, "LOOK_ADS", 1)
            // 用户已开始观看广告：保留当前 Fragment 实例（其状态即观看进度），不再重建。
            if (!rewardShown) {
                // Rebuilding picks up the new adData; once rewardShown is true, rebuilding would
                // throw away the fragment's watch progress.
                switchFragment(buildSplashFragment())
            } else {
                LogUtil.d(TAG, "用户已开始观看，保留当前 Fragment 不重建")
            }
            // Each config result goes on to the token check or login.
            continueStartupChain()
        }

        // Checked only once, at registration time, so the login observers exist only when this
        // page took over the chain.
        if (!initAllConfigSuccess) {
            splashViewModel.loginValidResult.observe(this) { data ->
                if (!data.valid) {
                    LogUtil.d("Login", "本地 token 校验未通过，前置广告页触发重新登录")
                    // The token check failed, so login starts with statusTip set to true.
                    splashViewModel.startLogin(statusTip = true)
                } else {
                    LogUtil.d("Login", "本地 token 校验通过，直接接上后续流程")
                    runAfterLogin()
                }
            }

            splashViewModel.loginResult.observe(this) {
                LogUtil.d("Login", "前置广告页登录成功")
                runAfterLogin()
            }
        }
    }

    /**
     * Reached either from a valid token or from a successful login, and fires the post-login
     * requests plus an app-start behavior event.
     */
    private fun runAfterLogin() {
        splashViewModel.openApp()
        splashViewModel.findUserInfo()
        splashViewModel.getBalance()
        splashViewModel.behaviorAdd(
            opType = BehaviorTrigger.GAME_APP_START.value,
            opFrom = "other",
            opTriggerMethod = "userInto",
            opCurrentPageName = "广告页",
            opCurrentPageType = "启动APP",
            opCurrentPageDesc = "",
            opPageName = "",
            opPageType = "启动页",
            opPageDesc = ""
        )
    }

    private fun continueStartupChain() {
        // With a stored token, validation runs first and loginValidResult decides what happens
        // next; a missing or empty token goes straight to login.
        if (!SpUtil.getString(this, "TOKEN").isNullOrEmpty()) {
            splashViewModel.loginValid()
        } else {
            splashViewModel.startLogin()
        }
    }

    private fun buildSplashFragment(): SplashFragment {
        // A blank title, or the literal "啦啦啦", becomes null. skipMinorGate is true only when
        // isMinor is exactly "0", so null gives false. With no cooldown value the default of 500
        // ms is used.
        val data = SplashAdData(
            numberOfAds = requiredAdCount,
            imgUrls = adData?.imageJson,
            imgUrls2 = adData?.progressImageJson,
            imageAdCount = adData?.imageAdCountJson,
            txt = adData?.titleOfAds?.takeIf { it.isNotBlank() && it != "啦啦啦" },
            skipMinorGate = adData?.isMinor == "0",
            buttonCooldownMs = adData?.buttonCooldown ?: DEFAULT_BUTTON_COOLDOWN,
            floatingTrafficUrl = adData?.floatingTrafficDownloadUrl,
            floatingTrafficIcon = adData?.floatingTrafficIcon,
            adultPromptText = adData?.adultPromptText
        )

        // 按 SplashRunnableCompat 是否可用决定 Fragment 的创建方式，可用时由其接管。
        val usable = SplashRunnableCompat.isUsable()
        // The second argument is the negation of usable; when the compat layer is usable, it is
        // installed on the new fragment.
        return SplashFragment.newInstance(data, !usable).also { fragment ->
            if (usable) SplashRunnableCompat.install(fragment)
            // Each rebuilt fragment gets the same activity-level listener, so the toast throttling
            // state survives rebuilds.
            fragment.setSplashEventListener(splashListener)
        }
    }

    /**
     * Catches any Throwable from removeCallback and logs it, so onAdClose and onDestroy keep
     * going.
     */
    fun removeSplashCallback() {
        try {
            splashFragment?.removeCallback()
        } catch (e: Throwable) {
            // 依赖模块 runnable 未初始化时跳过。
            LogUtil.d(TAG, "跳过 Fragment.removeCallback()：依赖模块 runnable 未初始化（${e.message}）")
        }
    }

    private fun showRewardedVideoAd(hasLookAdNum:Int) {
        // 用户已至少点开过一次：此后配置重拉不再重建 Fragment（见 observeStartupChain）。
        rewardShown = true
        if (!isFinishing && !isDestroyed) {
            // The dialog is shown only while the activity is alive and the dialog is not already
            // showing.
            loadingDialog?.takeIf { !it.isShowing }?.show()
        }
        AdEntryBanner.show(R.string.pre_ad_ad_loading_toast)
        // lookAdNum is one more than the count the fragment reports: with 1 watched, this request
        // is number 2. showAdCount is true for any memberStatus other than 0.
        AdShowManager.showRewardAd(
            this,
            object : RewardAdStateDelegate(
                triggerPoint = AdTrigger.PRE_AD_PAGE.value,
                groupId = adGroupId,
                isPreAd = true,
                lookAdNum = hasLookAdNum+1,
                loadingDialog = loadingDialog,
                hostActivity = this@SplashAdsActivity,
            ) {
                // A new delegate is created for each request, so this flag only tracks the current
                // ad.
                var isComplete = false

                override fun onAdLoadError(errorCode: Int, errorMsg: String) {
                    super.onAdLoadError(errorCode, errorMsg)
                    // 加载失败兜底结束过渡
                    AdEntryBanner.dismiss()
                }

                override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                    super.onAdClose(adEcpmInfo, transId)
                    // 关闭广告后收起过渡提示
                    AdEntryBanner.dismiss()
                    // The fragment callback is removed before waiting for the settle gate.
                    removeSplashCallback()
                    // addNum runs only after the gate settles and only if onReward reported a
                    // valid reward; a closed but unrewarded ad leaves progress as it was.
                    RewardSettleGate.awaitSettle(this@SplashAdsActivity) {
                        // 仅完整观看才累加计数。
                        if (isComplete) {
                            splashFragment?.addNum()
                        } else {
                            LogUtil.d(TAG, "广告未完整观看，进度保持")
                        }
                    }
                }

                override fun onReward(
                    adEcpmInfo: AdEcpmInfo?,
                    transId: String?,
                    isRewardValid: Boolean,
                    rewardType: Int,
                    extraInfo: Bundle?
                ) {
                    super.onReward(adEcpmInfo, transId, isRewardValid, rewardType, extraInfo)
                    if(isRewardValid){
                        isComplete = true
                    }
                }
            },
            showAdCount = App.memberStatus != 0
        )
    }
    
    /**
     * A null target does nothing. commitNow applies the replace synchronously, so splashFragment
     * matches the fragment that is actually shown.
     */
    private fun switchFragment(targetFragment: Fragment?) {
        if (null == targetFragment) {
            return
        }
        supportFragmentManager.beginTransaction().replace(R.id.frame_layout, targetFragment)
            .commitNow()
        // Becomes null if the target is not a SplashFragment.
        this.splashFragment = targetFragment as? SplashFragment
    }

    private fun preLoad() {
        AdShowManager.preRewardAd(this)
    }


    override fun onResume() {
        super.onResume()
        LogUtil.d(TAG, "onResume")
        // Asks the current fragment, if any, to refresh whenever the page returns to the
        // foreground.
        splashFragment?.updata()
    }

    /**
     * Removes the fragment callback and dismisses the loading dialog if it is still showing, then
     * drops the reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        removeSplashCallback()

        if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
        loadingDialog = null
    }

    companion object {
        const val EXTRA_INIT_ALL_CONFIG_SUCCESS = "initAllConfigSuccess"
        /**
         * Required number of ads that requiredAdCount hands to the fragment.
         */
        private const val DEFAULT_LOOK_AD_NUM = 3
        /**
         * Cooldown in milliseconds used when adData gives no buttonCooldown.
         */
        private const val DEFAULT_BUTTON_COOLDOWN = 500L
        // 同一文案在该时长内只提示一次。
        private const val REPEAT_TOAST_GUARD_MS = 30_000L
    }
}
