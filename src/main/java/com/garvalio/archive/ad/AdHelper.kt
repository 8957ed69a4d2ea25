/*
 * Gates each ad on Config's switch for its type, then builds an anonymous subclass of the matching
 * state delegate, where each override calls super first so that reporting runs before the caller's
 * callback. Rewarded and interstitial ads go through AdShowManager. Feed and splash call AdManager
 * directly, so they call onAdRequest themselves first. When its switch is off, a rewarded ad still
 * reaches onError and a splash ad still reaches onAdClosed, but an interstitial or feed ad returns
 * without any callback.
 */
package com.garvalio.archive.ad

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import com.cssky.adadapter.AdManager
import com.cssky.adadapter.listener.SplashAdListener
import com.cssky.adadapter.model.AdEcpmInfo
import com.garvalio.archive.ad1.AdShowManager
import com.garvalio.archive.ad1.App
import com.garvalio.archive.ad1.adaction.IntersAdStateDelegate
import com.garvalio.archive.ad1.adaction.NativeAdStateDelegate
import com.garvalio.archive.ad1.adaction.RewardAdStateDelegate
import com.garvalio.archive.ad1.adaction.SplashAdStateDelegate
import com.garvalio.archive.ad1.support.RewardSettleGate

/**
 * The screens' entry to ads: each call builds the reporting delegate and runs the caller's
 * callbacks on their paths.
 */
object AdHelper {

    /**
     * Only rewarded ads are preloaded; the unit id is read from Config at call time and is an
     * empty string while no server config is set.
     */
    fun preloadAds(activity: Activity) {
        AdShowManager.preRewardAd(activity)
    }

    /**
     * [onReward] after a full watch, [onCancel] after a close without reward, [onError] when no ad
     * loads. [forceShow] shows the ad even when the user's reward switch is off; otherwise a switched
     * off ad counts as an error.
     */
    fun showRewardAd(
        activity: Activity,
        trigger: String,
        onReward: () -> Unit,
        onCancel: () -> Unit = {},
        onError: () -> Unit = {},
        forceShow: Boolean = false,
    ) {
        // Example: reward switch off and forceShow false means onError runs at once and nothing is
        // requested; with forceShow true the switch is not read at all.
        if (!forceShow && !Config.isAdEnabled(Config.AdType.REWARD)) {
            onError()
            return
        }
        val delegate = object : RewardAdStateDelegate(
            triggerPoint = trigger,
            loadingDialog = null,
            hostActivity = activity,
            rewardCallback = { onReward() },
        ) {
            // Set only by a valid reward, and read on close to tell a finished watch from a
            // cancel.
            private var rewarded = false

            override fun onAdLoadError(errorCode: Int, errorMsg: String) {
                super.onAdLoadError(errorCode, errorMsg)
                onError()
            }

            override fun onReward(
                adEcpmInfo: AdEcpmInfo?,
                transId: String?,
                isRewardValid: Boolean,
                rewardType: Int,
                extraInfo: Bundle?
            ) {
                super.onReward(adEcpmInfo, transId, isRewardValid, rewardType, extraInfo)
                // An invalid reward leaves the flag false, so the close that follows counts as a
                // cancel.
                if (isRewardValid) rewarded = true
            }

            override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                super.onAdClose(adEcpmInfo, transId)
                // onCancel waits until the host activity is resumed again; if the host finishes or
                // the gate times out first, onCancel never runs. onReward reaches the delegate as
                // rewardCallback above, not here.
                RewardSettleGate.awaitSettle(activity) { if (!rewarded) onCancel() }
            }
        }
        // showAdCount is true for every memberStatus other than 0.
        AdShowManager.showRewardAd(activity, delegate, showAdCount = App.memberStatus != 0)
    }

    fun showInterstitialAd(
        activity: Activity,
        trigger: String,
        onAdShown: (() -> Unit)? = null,
        onAdClosed: (() -> Unit)? = null,
        animate: Boolean = false,
    ) {
        // When the switch is off, neither onAdShown nor onAdClosed is ever called.
        if (!Config.isAdEnabled(Config.AdType.INTERSTITIAL)) return
        AdShowManager.showIntersAd(activity, object : IntersAdStateDelegate(trigger) {
            override fun onAdShow(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                super.onAdShow(adEcpmInfo, transId)
                onAdShown?.invoke()
            }

            override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                super.onAdClose(adEcpmInfo, transId)
                onAdClosed?.invoke()
            }
        }, animate)
    }

    /** Shows a feed ad in [adContainer], replacing the one it held. */
    fun showFeedAd(
        activity: Activity,
        adContainer: ViewGroup,
        trigger: String,
        onAdClosed: (() -> Unit)? = null,
    ) {
        if (!Config.isAdEnabled(Config.AdType.FEED)) return
        val delegate = object : NativeAdStateDelegate(trigger) {
            override fun onAdClose(adEcpmInfo: AdEcpmInfo?, transId: String?) {
                super.onAdClose(adEcpmInfo, transId)
                onAdClosed?.invoke()
            }
        }
        // The container's previous ad is released through AdManager.release before the new
        // request.
        releaseAdContainer(adContainer)
        // Reported here because this path does not go through AdShowManager, which calls
        // onAdRequest for the other types.
        delegate.onAdRequest()
        AdManager.showFeed(activity, adContainer, Config.feedPlacementID, delegate)
    }

    /** Shows a splash ad filling [adContainer]; [onAdClosed] runs when it is gone or failed. */
    fun showSplashAd(
        activity: Activity,
        adContainer: ViewGroup,
        screenHeightPx: Int,
        trigger: String,
        onAdClosed: () -> Unit,
    ) {
        if (!Config.isAdEnabled(Config.AdType.SPLASH)) {
            onAdClosed()
            return
        }
        // Set before showSplash, so the container is at least screenHeightPx tall when the SDK
        // places the ad.
        adContainer.minimumHeight = screenHeightPx
        val delegate = SplashAdStateDelegate(trigger)
        delegate.onAdRequest()
        AdManager.showSplash(activity, adContainer, Config.splashAdId,
            object : SplashAdListener by delegate {
                override fun onLoadFail(errMsg: String) {
                    delegate.onLoadFail(errMsg)
                    onAdClosed()
                }

                override fun onShowFail(errMsg: String) {
                    delegate.onShowFail(errMsg)
                    onAdClosed()
                }

                override fun onAdClose(closeType: Int, adEcpmInfo: AdEcpmInfo?) {
                    delegate.onAdClose(closeType, adEcpmInfo)
                    onAdClosed()
                }
            })
    }

    /**
     * showFeedAd calls this as well; a null container is handed to AdManager.release as it is.
     */
    fun releaseAdContainer(container: ViewGroup?) {
        AdManager.release(container)
    }
}
