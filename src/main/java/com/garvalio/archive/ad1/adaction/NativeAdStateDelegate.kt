/*
 * Reports feed ad events through a per-instance AdReportSession and adds a load timeout.
 * onAdRequest reports the request and posts a 15-second Runnable on the main handler. If onAdShow
 * has not arrived by then, the Runnable reports AD_LOAD_FAIL without ecpm info. onAdShow sets the
 * flag and removes the Runnable before normalizing. A show with unusable info therefore still
 * stops the timeout, but it produces no show report.
 */
package com.garvalio.archive.ad1.adaction

import com.cssky.adadapter.listener.FeedAdListener
import com.cssky.adadapter.model.AdEcpmInfo
import com.garvalio.archive.ad1.AdBehavior
import com.garvalio.archive.ad1.AdIdGenerator
import com.garvalio.archive.ad1.Config
import com.garvalio.archive.ad1.support.AdReportSession
import com.garvalio.archive.ad1.support.AdType
import com.garvalio.archive.ad1.support.LogUtil
import com.garvalio.archive.ad1.support.mainHandler

/**
 * Native / Feed 广告状态委托。
 *
 * 额外提供 [onAdRequest] 入口，供外部手动触发请求上报并开始加载超时计时。
 */
open class NativeAdStateDelegate(
    triggerPoint: String,
    groupId: String = AdIdGenerator.generateIdForAdGroupId(),
    isPreAd: Boolean = false,
    lookAdNum: Int = -1
) : FeedAdListener {

    private val TAG = "NativeAdStateDelegate"
    private val session = AdReportSession(
        triggerPoint,
        AdType.FEED,
        Config.feedPlacementID,
        groupId,
        isPreAd,
        lookAdNum,
    )

    /**
     * 加载超时：若 [LOAD_TIMEOUT_MS] 毫秒未收到 onAdShow，视为加载失败。
     */
    private val LOAD_TIMEOUT_MS = 15_000L
    private var adShowArrived = false
    private var loadTimeoutRunnable: Runnable? = null

    fun onAdRequest() {
        val adEcpmInfo = session.emptyInfo()
        LogUtil.d(TAG, "onAdRequest -> adEcpmInfo: $adEcpmInfo")
        session.report(AdBehavior.AD_REQUEST, adEcpmInfo)

        adShowArrived = false
        // Removing the previous Runnable keeps repeated requests from stacking timeouts, so only
        // the latest request can report a load failure.
        loadTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        loadTimeoutRunnable = Runnable {
            if (!adShowArrived) {
                LogUtil.w(TAG, "onLoadFail -> 加载超时（${LOAD_TIMEOUT_MS}ms 未收到 onAdShow）")
                session.report(AdBehavior.AD_LOAD_FAIL)
            }
        }
        mainHandler.postDelayed(loadTimeoutRunnable!!, LOAD_TIMEOUT_MS)
    }

    override fun onAdClick(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onAdClick -> adEcpmInfo: $info, transId: $transId")
        session.report(AdBehavior.AD_CLICK, info)
    }

    override fun onAdShow(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        adShowArrived = true
        // Removing the callback as well as setting the flag means the posted Runnable never runs
        // once a show has arrived.
        loadTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onAdShow -> adEcpmInfo: $info, transId: $transId")
        mainHandler.postDelayed({
            session.report(AdBehavior.AD_SHOW, info)
        }, 100)
    }

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onClose -> adEcpmInfo: $info, transId: $transId")
        session.report(AdBehavior.AD_CLOSE, info)
    }
}
