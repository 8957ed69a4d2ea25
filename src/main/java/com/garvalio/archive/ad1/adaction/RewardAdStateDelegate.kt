/*
 * Drives one rewarded-video ad: the caller invokes onAdRequest, and the ad SDK then calls back
 * through RewardAdListener. Every report goes through one AdReportSession built from the
 * constructor arguments, so they share trigger point, group id and placement. The loading dialog
 * is shown at request and dismissed on failure, show, skip, video error or close. The interstitial
 * timer is paused at request and restarted on load failure or close when App allows it. A close
 * counts as complete or skipped by isRewardArrived, checked once RewardSettleGate runs the check.
 */
package com.garvalio.archive.ad1.adaction

import android.app.Activity
import android.app.Dialog
import android.os.Bundle

import com.cssky.adadapter.listener.RewardAdListener
import com.cssky.adadapter.model.AdEcpmInfo
import com.garvalio.archive.ad1.AdBehavior
import com.garvalio.archive.ad1.AdIdGenerator
import com.garvalio.archive.ad1.App
import com.garvalio.archive.ad1.Config
import com.garvalio.archive.ad1.IntersTimer
import com.garvalio.archive.ad1.support.AdReportSession
import com.garvalio.archive.ad1.support.AdType
import com.garvalio.archive.ad1.support.LogUtil
import com.garvalio.archive.ad1.support.RewardSettleGate
import com.garvalio.archive.ad1.support.mainHandler
import com.garvalio.archive.common.ToastUtil

open class RewardAdStateDelegate(
    triggerPoint: String,
    groupId: String = AdIdGenerator.generateIdForAdGroupId(),
    isPreAd: Boolean = false,
    lookAdNum: Int = -1,
    private val loadingDialog: Dialog?,
    private val hostActivity: Activity? = null,
    private val rewardCallback: (Boolean) -> Unit = { },
) : RewardAdListener {
    private val TAG = "RewardAdStateDelegate"
    private val session = AdReportSession(
        triggerPoint = triggerPoint,
        type = AdType.REWARDED,
        unitId = Config.rewardPlacementID,
        groupId = groupId,
        isPreAd = isPreAd,
        lookAdNum = lookAdNum,
    )

    // Set only by a valid onReward and cleared only by onAdRequest, so a delegate reused without a
    // new request keeps the previous result.
    private var isRewardArrived = false
    // 关闭后等待奖励结算所用的 Activity
    private var settleHost: Activity? = null

    fun onAdRequest() {
        IntersTimer.cancel()
        // Captured at request time so the settle wait in onAdClose still has an Activity if the
        // current one changes while the ad plays; it is null only if both sources are null.
        settleHost = hostActivity ?: App.currentActivity
        loadingDialog?.show()
        // Reset here so a reward from an earlier ad on this delegate cannot mark the next close as
        // complete.
        isRewardArrived = false
        val emptyAdEcpmInfo = session.emptyInfo()
        LogUtil.d(TAG, "onAdRequest -> adEcpmInfo: $emptyAdEcpmInfo")
        session.report(AdBehavior.AD_REQUEST, emptyAdEcpmInfo)
    }

    override fun onAdLoadError(errorCode: Int, errorMsg: String) {
        LogUtil.e(
            TAG,
            "【激励视频】加载失败 errorCode=$errorCode, errorMsg=$errorMsg → 已关闭加载弹窗并提示「广告获取失败，请稍后重试！」，本次观看进度不推进"
        )

        // 加载失败无展示、无奖励：要上报
        session.report(AdBehavior.AD_LOAD_FAIL)

        loadingDialog?.dismiss()
        ToastUtil.showMessage("广告获取失败，请稍后重试！")
        if (App.canStartIntersTimer)
            IntersTimer.start()
    }

    override fun onAdShow(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val normAdInfo = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onAdShow -> adEcpmInfo: $normAdInfo, transId: $transId")
        loadingDialog?.dismiss()
        mainHandler.postDelayed(
            {
                session.report(AdBehavior.AD_SHOW, normAdInfo)
            }, 100
        )
    }

    override fun onAdClick(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        val normAdInfo = session.normalize(adEcpmInfo) ?: return
        LogUtil.d(TAG, "onAdClick -> adEcpmInfo: $normAdInfo ")
        session.report(AdBehavior.AD_CLICK, normAdInfo)
    }

    override fun onSkippedVideo(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        LogUtil.d(TAG, "onSkippedVideo -> adEcpmInfo: $adEcpmInfo, transId: $transId")
        loadingDialog?.dismiss()
    }



    override fun onReward(
        adEcpmInfo: AdEcpmInfo?,
        transId: String?,
        isRewardValid: Boolean,
        rewardType: Int,
        extraInfo: Bundle?
    ) {
        LogUtil.d(
            TAG,
            "onReward -> adEcpmInfo: $adEcpmInfo, transId: $transId, isRewardValid: $isRewardValid, rewardType: $rewardType, extraInfo: $extraInfo"
        )
        // An invalid reward leaves the flag untouched, so a close after it is still reported as a
        // skip.
        if (isRewardValid) {
            isRewardArrived = true
        }
    }

    override fun onVideoError(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        LogUtil.d(TAG, "onVideoError -> adEcpmInfo: $adEcpmInfo, transId: $transId")
        loadingDialog?.dismiss()
    }

    override fun onVideoComplete(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        LogUtil.d(TAG, "onVideoComplete -> adEcpmInfo: $adEcpmInfo, transId: $transId")
    }


    //广告关闭 分为跳过 与 播放完了 对待
    override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
        if (App.canStartIntersTimer)
            IntersTimer.start()

        // When normalize gives null the method stops here, so nothing is reported and the dialog
        // is not dismissed, though the timer restart above has already run.
        val normAdInfo = session.normalize(adEcpmInfo)
            ?: return
        LogUtil.d(
            TAG,
            "onAdClose ->isRewardArrived: $isRewardArrived, adEcpmInfo: $normAdInfo, transId: $transId, "
        )
        loadingDialog?.dismiss()

        // The flag is read inside the block, so its value is taken when the gate runs the block; a
        // valid onReward arriving before then still gives AD_CLOSE with rewardCallback passed to
        // the report, otherwise AD_SKIP and a toast.
        RewardSettleGate.awaitSettle(settleHost) {
            if (isRewardArrived) {
                //true是广告完整
                session.report(AdBehavior.AD_CLOSE, normAdInfo, rewardCallback)
            } else { // 跳过没有发奖励
                session.report(AdBehavior.AD_SKIP, normAdInfo)
                ToastUtil.showMessage("广告未完整观看")
            }
        }

        }
}
