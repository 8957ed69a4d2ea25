/*
 * Holds process-wide ad state in one singleton: the host Application injected once through attach,
 * the most recently resumed Activity, and a few volatile flags read elsewhere. The Context-based
 * getters go through requireApplication, so reading packageName, applicationContext, channel or
 * subChannelId before attach throws IllegalStateException. initADSDK checks for null itself and
 * still invokes its callback. Channel and sub-channel values are read from SpUtil first and fall
 * back to string resources when missing or empty.
 */
package com.garvalio.archive.ad1

import android.app.Activity
import android.app.Application
import android.content.Context
import com.garvalio.archive.R
import com.garvalio.archive.ad.AdSdkBootstrap
import com.garvalio.archive.ad1.support.AdsViewModel
import com.garvalio.archive.ad1.support.LogUtil
import com.garvalio.archive.ad1.support.SpUtil

object App {

    private const val TAG = "AdApp"

    /**
     * Volatile so that an assignment from attach on one thread is visible to readers on other
     * threads; attach is the only writer.
     */
    @Volatile
    private var application: Application? = null
    @Volatile
    var currentActivity: Activity? = null
        private set
    @Volatile
    var memberStatus: Int = 0
    @Volatile
    var canStartIntersTimer = false
    @Volatile
    var adId: Int = 0

    /**
     * 给宿主（[com.garvalio.archive.GameAssistApplication]）注入 Application。
     * 必须在任何 Ad 调用之前调用一次。
     */
    fun attach(application: Application) {
        this.application = application
    }

    val isAttached: Boolean
        get() = application != null

    /**
     * 给 ad1 内部用 —— App 模块需要 Context 的地方统一从这取。
     */
    val applicationContext: Context
        get() = requireApplication().applicationContext

    /**
     * Single gate for the non-null Application; every Context-based getter except initADSDK passes
     * through it and fails fast here.
     */
    private fun requireApplication(): Application = application
        ?: throw IllegalStateException(
            "ad1.App 尚未 attach，请确认 GameAssistApplication.onCreate() 调用了 App.attach(this)",
        )

    /**
     * 宿主包名；尚未 attach 时抛出异常。
     */
    val packageName: String
        get() = requireApplication().packageName

    /**
     * 渠道号。优先从 [SpUtil] 读；为空时用资源里的默认值。
     */
    val channel: String
        get() = SpUtil.getString(applicationContext, "KEY_CHANNEL", null)
            ?.takeIf { it.isNotEmpty() } ?: applicationContext.getString(R.string.channel)

    /**
     * 子渠道号，同 [channel]。
     */
    val subChannelId: String
        get() = SpUtil.getString(applicationContext, "KEY_SUB_CHANNEL_ID", null)
            ?.takeIf { it.isNotEmpty() } ?: applicationContext.getString(R.string.sub_channel_id)

    /**
     * The getter returns true unconditionally, whatever the attach state or flags.
     */
    val isNoRisk: Boolean
        get() = true

    /**
     * Activity 恢复时调用，记录当前 Activity。
     */
    fun notifyActivityResumed(activity: Activity?) {
        // Stores the reference as given, including null; IntersTimer passes this value to the
        // interstitial show call when its countdown fires.
        currentActivity = activity
    }

    /**
     * 初始化广告 SDK；无论成功与否都会回调 [callback]。
     */
    fun initADSDK(callback: () -> Unit) {
        LogUtil.d(TAG, "initADSDK ->")
        val ctx = application?.applicationContext
        // Without attach only the SDK start is skipped; the callback still runs, so a caller that
        // continues its startup inside the callback is not left waiting.
        if (ctx == null) {
            LogUtil.e(
                TAG,
                "initADSDK 失败：App 尚未 attach（检查 GameAssistApplication.onCreate）",
            )
            callback()
            return
        }
        // The callback runs as soon as start returns; this method waits for no completion signal
        // from AdSdkBootstrap.
        AdSdkBootstrap.start(ctx)
        callback()
    }

    //  --- 核心模块单例 ---
    val adsViewModel: AdsViewModel by lazy { AdsViewModel() }
}
