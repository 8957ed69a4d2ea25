/*
 * Turns banner SDK callbacks into report events through one AdReportSession, built per instance
 * from the trigger point, the banner placement id and the group id. The caller invokes onAdRequest
 * itself, not the SDK, and it reports with empty info. The callback methods drop the event
 * whenever session.normalize returns null. A show is reported 100 ms later on the main handler.
 */
package com.garvalio.archive.ad1.adaction

import com.cssky.adadapter.listener.BannerAdListener
import com.cssky.adadapter.model.AdEcpmInfo
import com.garvalio.archive.ad1.AdBehavior
import com.garvalio.archive.ad1.AdIdGenerator
import com.garvalio.archive.ad1.Config
import com.garvalio.archive.ad1.support.AdReportSession
import com.garvalio.archive.ad1.support.AdType
import com.garvalio.archive.ad1.support.LogUtil
import com.garvalio.archive.ad1.support.mainHandler

/**
 * Banner 广告状态委托。对 SDK 回调做归一化，并把 click/show/close 上报。
 */
open class BannerAdStateDelegate(
    triggerPoint: String,
    groupId: String = AdIdGenerator.generateIdForAdGroupId(),
    isPreAd: Boolean = false,
    lookAdNum: Int = -1,
) : BannerAdListener {

    private val TAG = "BannerAdStateDelegate"
    /**
     * Config.bannerAdId is read once, at construction, so a later setAdConfig does not change the
     * id used by an existing delegate.
     */
    private val session = AdReportSession(
        triggerPoint,
        AdType.BANNER,
        Config.bannerAdId,
        groupId,
        isPreAd,
        lookAdNum,
    )

    fun onAdRequest() {
        val adEcpmInfo = session.emptyInfo()
        LogUtil.d(TAG, "onAdRequest -> adEcpmInfo: $adEcpmInfo")
        session.report(AdBehavior.AD_REQUEST, adEcpmInfo)
    }

    override fun onAdClick(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onAdClick -> adEcpmInfo: $info, transId: $transId")
        session.report(AdBehavior.AD_CLICK, info)
    }

    override fun onAdShow(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onAdShow -> adEcpmInfo: $info, transId: $transId")
        // 延迟 100ms 上报展示
        mainHandler.postDelayed({
            session.report(AdBehavior.AD_SHOW, info)
        }, 100)
    }

    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val info = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onAdClose -> adEcpmInfo: $info, transId: $transId")
        session.report(AdBehavior.AD_CLOSE, info)
    }
}
