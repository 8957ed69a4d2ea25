package com.garvalio.archive.ad1

import android.app.Activity
import com.cssky.adadapter.AdManager
import com.garvalio.archive.ad1.adaction.IntersAdStateDelegate
import com.garvalio.archive.ad1.adaction.RewardAdStateDelegate

/**
 * Asks the ad SDK for rewarded and interstitial ads with the unit ids of [Config].
 */
object AdShowManager {

    fun preRewardAd(activity: Activity) {
        AdManager.preloadReward(activity, Config.rewardPlacementID)
    }

    fun showRewardAd(activity: Activity, delegate: RewardAdStateDelegate, showAdCount: Boolean) {
        delegate.onAdRequest()
        AdManager.showReward(activity, Config.rewardPlacementID, showAdCount, delegate)
    }

    /** Nothing is asked for without an activity in front (the timer may fire with none). */
    fun showIntersAd(activity: Activity?, delegate: IntersAdStateDelegate, animate: Boolean) {
        if (activity == null || activity.isFinishing) return
        delegate.onAdRequest()
        AdManager.showInterstitial(activity, Config.insertAdId, animate, delegate)
    }
}
