/*
 * Reports one splash ad's lifecycle through an AdReportSession, with onAdRequest called by the
 * caller and the rest by the ad SDK via SplashAdListener. onAdRequest also starts a 6.5-second
 * watchdog that each SDK callback here cancels, and if it fires first the request is treated as a
 * load failure. The terminalArrived flag lets only the first of load failure, show failure,
 * timeout or close produce its terminal report.
 */
package com.garvalio.archive.ad1.adaction

import com.cssky.adadapter.listener.SplashAdListener
import com.cssky.adadapter.model.AdEcpmInfo
import com.garvalio.archive.ad1.AdBehavior
import com.garvalio.archive.ad1.AdIdGenerator
import com.garvalio.archive.ad1.Config
import com.garvalio.archive.ad1.support.AdLoadWatchdog
import com.garvalio.archive.ad1.support.AdReportSession
import com.garvalio.archive.ad1.support.AdType
import com.garvalio.archive.ad1.support.LogUtil
import com.garvalio.archive.ad1.support.mainHandler

class SplashAdStateDelegate(
    triggerPoint: String,
    groupId: String = AdIdGenerator.generateIdForAdGroupId(),
    isPreAd: Boolean = false,
    lookAdNum: Int = -1,
) : SplashAdListener {

    private val TAG = "SplashAdStateDelegate"
    private val session = AdReportSession(
        triggerPoint = triggerPoint,
        type = AdType.SPLASH,
        unitId = Config.splashAdId,
        groupId = groupId,
        isPreAd = isPreAd,
        lookAdNum = lookAdNum,
    )

    /**
     * Once true, later onLoadFail, onShowFail, onAdClose and timeout calls report nothing; for
     * example onShowFail followed by onAdClose reports only AD_LOAD_FAIL.
     */
    private var terminalArrived = false

    private val watchdog = AdLoadWatchdog(LOAD_TIMEOUT_MS) { onWatchdogTimeout() }

    fun onAdRequest() {
        val emptyAdEcpmInfo = session.emptyInfo()
        LogUtil.d(TAG, "onAdRequest -> adEcpmInfo: $emptyAdEcpmInfo")
        session.report(AdBehavior.AD_REQUEST, emptyAdEcpmInfo)
        watchdog.start()
    }

    /**
     * Goes through onLoadFail so a timeout reports AD_LOAD_FAIL under the same once-only rule.
     */
    private fun onWatchdogTimeout() {
        if (terminalArrived) return
        LogUtil.w(TAG, "onWatchdogTimeout -> 超时未收到任何 SDK 回调，按加载失败上报")
        onLoadFail("timeout")
    }

    /**
     * Success only stops the watchdog, so after it no timeout can be reported and a close or
     * failure supplies the terminal report.
     */
    override fun onLoadSuccess(adEcpmInfo: AdEcpmInfo?) {
        watchdog.cancel()
    }

    override fun onLoadFail(errMsg: String) {
        watchdog.cancel()
        if (terminalArrived) return
        terminalArrived = true
        LogUtil.w(TAG, "onLoadFail -> errMsg: $errMsg")
        session.report(AdBehavior.AD_LOAD_FAIL)
    }

    override fun onShowSuccess(adEcpmInfo: AdEcpmInfo?) {
        watchdog.cancel()
        // 启动图好像会空
        val normAdInfo = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "showSuccess -> adEcpmInfo: $normAdInfo")
        // 延迟上报 展示
        mainHandler.postDelayed(
            {
                session.report(AdBehavior.AD_SHOW, normAdInfo)
            }, 100
        )

    }

    override fun onShowFail(errMsg: String) {
        watchdog.cancel()
        if (terminalArrived) return
        terminalArrived = true
        LogUtil.w(TAG, "onShowFail -> errMsg: $errMsg")
        session.report(AdBehavior.AD_LOAD_FAIL)
    }

    override fun onAdClick(adEcpmInfo: AdEcpmInfo?) {
        watchdog.cancel()
        val normAdInfo = session.normalize(adEcpmInfo) ?: return

        LogUtil.d(TAG, "clickAd -> adEcpmInfo: $normAdInfo")
        session.report(AdBehavior.AD_CLICK, normAdInfo)
    }

    override fun onAdClose(closeType: Int, adEcpmInfo: AdEcpmInfo?) {
        watchdog.cancel()
        if (terminalArrived) return
        // A null from normalize returns before the flag is set, so a later failure callback can
        // still report.
        val normAdInfo = session.normalize(adEcpmInfo) ?: return
        terminalArrived = true
        LogUtil.d(TAG, "adClose -> adEcpmInfo: $normAdInfo")
        session.report(AdBehavior.AD_CLOSE, normAdInfo)
    }

    companion object {
        private const val LOAD_TIMEOUT_MS: Long = 6500L
    }
}
