/*
 * Reports interstitial SDK callbacks through a per-instance AdReportSession and ties them to
 * IntersTimer and an optional loading dialog. On show it cancels the timer, dismisses the dialog
 * and reports the show 100 ms later. Skip, click and close are reported at once, and video
 * completion is ignored. Close restarts the timer when startTimer is true. A callback whose info
 * normalizes to null is dropped entirely, including its timer and dialog handling.
 */
package com.garvalio.archive.ad1.adaction

import android.app.Dialog
import com.cssky.adadapter.listener.InterstitialAdListener
import com.cssky.adadapter.model.AdEcpmInfo
import com.garvalio.archive.ad1.AdBehavior
import com.garvalio.archive.ad1.AdIdGenerator
import com.garvalio.archive.ad1.Config
import com.garvalio.archive.ad1.IntersTimer
import com.garvalio.archive.ad1.support.AdReportSession
import com.garvalio.archive.ad1.support.AdType
import com.garvalio.archive.ad1.support.LogUtil
import com.garvalio.archive.ad1.support.mainHandler

/**
 * 插屏广告状态委托。
 */
open class IntersAdStateDelegate(
    triggerPoint: String,
    groupId: String = AdIdGenerator.generateIdForAdGroupId(),
    isPreAd: Boolean = false,
    lookAdNum: Int = -1,
    private val loadingDialog: Dialog? = null,
    private val startTimer: Boolean = false
) : InterstitialAdListener {

    private val TAG = "IntersAdStateDelegate"
    private val session = AdReportSession(
        triggerPoint,
        AdType.INTERSTITIAL,
        Config.insertAdId,
        groupId,
        isPreAd,
        lookAdNum,
    )

    fun onAdRequest() {
        val adEcpmInfo = session.emptyInfo()
        LogUtil.d(TAG, "onAdRequest -> adEcpmInfo: $adEcpmInfo")
        session.report(AdBehavior.AD_REQUEST, adEcpmInfo)
    }

    override fun onAdShow(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val info = session.normalize(adEcpmInfo) ?: return
        // Cancelling clears both the timer reference and pendingShow, so a countdown still running
        // while this ad is on screen cannot fire a second interstitial.
        IntersTimer.cancel()
        LogUtil.d(TAG, "onAdShow -> adEcpmInfo: $info, transId: $transId")
        loadingDialog?.dismiss()
        mainHandler.postDelayed({
            session.report(AdBehavior.AD_SHOW, info)
        }, 100)
    }

    override fun onAdClick(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onAdClick -> adEcpmInfo: $info, transId: $transId")
        session.report(AdBehavior.AD_CLICK, info)
    }

    override fun onSkippedVideo(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onSkippedVideo -> adEcpmInfo: $info, transId: $transId")
        session.report(AdBehavior.AD_SKIP, info)
    }

    override fun onVideoComplete(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        // no-op: 完成态不上报
    }

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onAdClose -> adEcpmInfo: $info, transId: $transId")
        session.report(AdBehavior.AD_CLOSE, info)
        // Restarting on close rather than on show means the next 60-second interval counts from
        // when this ad is dismissed.
        if (startTimer) IntersTimer.start()
    }
}
