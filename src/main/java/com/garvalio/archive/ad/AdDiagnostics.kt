/*
 * Writes a five-line snapshot of the ad state to logcat at info level: whether the SDK is
 * initialised, the configured ids (an empty one is logged as 空), the switch of each AdType, the
 * member status, and the given activity next to App's current one. It only reads state.
 */
package com.garvalio.archive.ad

import android.app.Activity
import android.util.Log
import com.cssky.adadapter.AdManager
import com.garvalio.archive.ad1.App

/**
 * Logs the global ad state, sections 1 to 5 (screens continue the numbering).
 */
object AdDiagnostics {
    private const val TAG = "AdDiagnostics"

    fun runDiagnostics(activity: Activity) {
        Log.i(TAG, "1. SDK 初始化: ${if (AdManager.isInitialized()) "✅ 已初始化" else "❌ 未初始化"}")
        Log.i(TAG, "2. 广告配置: appId=${Config.appId.ifEmpty { "空" }} reward=${Config.rewardPlacementID.ifEmpty { "空" }} " +
            "inters=${Config.insertAdId.ifEmpty { "空" }} feed=${Config.feedPlacementID.ifEmpty { "空" }} splash=${Config.splashAdId.ifEmpty { "空" }}")
        // values() walks all five AdType entries, so an added type is logged without a change
        // here.
        Log.i(TAG, "3. 广告开关: " + Config.AdType.values().joinToString { "$it=${Config.isAdEnabled(it)}" })
        Log.i(TAG, "4. 用户: memberStatus=${App.memberStatus}")
        Log.i(TAG, "5. 页面: ${activity.javaClass.simpleName} finishing=${activity.isFinishing} 当前=${App.currentActivity?.javaClass?.simpleName}")
    }
}
