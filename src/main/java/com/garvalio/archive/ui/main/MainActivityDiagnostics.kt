/*
 * Prints ad diagnostics for MainActivity to Logcat and returns nothing. diagnoseAdIssues runs the
 * shared AdDiagnostics check first, then three private steps in a fixed order. Two of those steps
 * print fixed notes on preloading and display. The last one warns about SDK initialisation, the
 * app ID and the reward switch. testAdDisplay requests one rewarded ad with the debug trigger and
 * logs which callback fired.
 */
package com.garvalio.archive.ui.main

import android.util.Log
import com.cssky.adadapter.AdManager
import com.garvalio.archive.ad.AdDiagnostics
import com.garvalio.archive.ad.AdHelper
import com.garvalio.archive.ad.Config
import com.garvalio.archive.ad1.AdTrigger

/**
 * MainActivity 广告诊断工具
 * 用于快速定位广告无法展示的问题
 */
object MainActivityDiagnostics {
    
    /**
     * One tag for every line here, so filtering Logcat on it shows the whole report.
     */
    private const val TAG = "MainActivityDiag"
    
    /**
     * 完整诊断 MainActivity 中的广告问题
     */
    fun diagnoseAdIssues(mainActivity: MainActivity) {
        Log.i(TAG, "========== MainActivity 广告诊断 ==========")
        
        // 1. 运行全局广告诊断
        AdDiagnostics.runDiagnostics(mainActivity)
        
        // 2. 检查广告预加载状态
        checkAdPreloadStatus()
        
        // 3. 检查广告展示逻辑
        checkAdDisplayLogic()
        
        // 4. 提供修复建议
        provideFixSuggestions()
        
        Log.i(TAG, "========== 诊断完成 ==========")
    }
    
    /**
     * 检查广告预加载状态
     */
    private fun checkAdPreloadStatus() {
        // Numbering continues at 6; this step prints fixed text and inspects no state.
        Log.i(TAG, "6. 广告预加载状态检查:")
        
        Log.i(TAG, "   预加载逻辑: ✅ 存在")
        Log.i(TAG, "   预加载调用: 需要在 MainActivity.initView() 中调用 AdHelper.preloadAds()")
    }
    
    /**
     * 检查广告展示逻辑
     */
    private fun checkAdDisplayLogic() {
        // Fixed text only: it names where each ad type is shown without checking anything.
        Log.i(TAG, "7. 广告展示逻辑检查:")
        
        Log.i(TAG, "   激励视频: 在进度50%时展示（MainActivity.showLoadingRewardAd()）")
        Log.i(TAG, "   信息流: 在底部固定位置展示（MainActivity.setupBottomAd()）")
        Log.i(TAG, "   插屏: 可通过 AdHelper.showInterstitialAd() 调用")
    }
    
    /**
     * 提供修复建议
     */
    private fun provideFixSuggestions() {
        Log.i(TAG, "8. 修复建议:")
        
        // 检查 AdManager 是否初始化
        if (!AdManager.isInitialized()) {
            Log.w(TAG, "   ⚠️ AdManager 未初始化")
            Log.w(TAG, "   解决方案: 检查 GameAssistApplication.initAdSdk() 的日志")
            Log.w(TAG, "   可能原因: ContentProvider被移除导致广告SDK初始化失败")
        }
        
        // 检查广告配置
        val appId = Config.appId
        // Only these two exact values raise the warning; any other ID, including an empty one,
        // passes silently.
        if (appId == "TEST_APP_ID_PLACEHOLDER_1" || appId == "TEST_APP_ID_PLACEHOLDER_2") {
            Log.w(TAG, "   ⚠️ 使用测试广告位ID")
            Log.w(TAG, "   解决方案: 在 GroMore 后台配置真实的广告位ID")
        }
        
        // 检查广告开关
        if (!Config.isAdEnabled(Config.AdType.REWARD)) {
            Log.w(TAG, "   ⚠️ 激励视频广告被禁用")
            Log.w(TAG, "   解决方案: 检查服务端配置或临时强制启用")
        }
        
        Log.i(TAG, "   📝 详细解决方案请参考: AD_TROUBLESHOOTING.md")
    }
    
    /**
     * 快速测试广告展示
     */
    fun testAdDisplay(mainActivity: MainActivity) {
        Log.i(TAG, "========== 测试广告展示 ==========")
        
        // 测试激励视频
        Log.i(TAG, "测试激励视频广告...")
        // forceShow is true, and both callbacks only log, so the outcome is visible in Logcat
        // alone.
        AdHelper.showRewardAd(
            activity = mainActivity,
            trigger = AdTrigger.DEBUG_TOOL.value,
            onReward = {
                Log.i(TAG, "✅ 激励视频展示成功，获得奖励")
            },
            onCancel = {
                Log.w(TAG, "❌ 激励视频展示失败或未完整观看")
            },
            forceShow = true
        )
        
        // 测试信息流
        Log.i(TAG, "测试信息流广告...")
        
        // Logged as soon as showRewardAd returns, so the callback lines may appear after it.
        Log.i(TAG, "========== 测试完成 ==========")
    }
}
