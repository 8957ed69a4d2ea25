package com.garvalio.archive.ad

import com.garvalio.archive.ad1.App
import com.garvalio.archive.ad1.support.AppDataManager
import com.garvalio.archive.model.AD

/**
 * Keeps the server's ad configuration and answers which ad types the user may be shown.
 */
object Config {

    enum class AdType { BANNER, INTERSTITIAL, FEED, REWARD, SPLASH }

    @Volatile
    private var ad: AD? = null

    fun setAdConfig(ad: AD) {
        this.ad = ad
    }

    val appId: String get() = ad?.appId.orEmpty()
    val appKey: String get() = ad?.appKey.orEmpty()
    val insertAdId: String get() = ad?.insertAdId.orEmpty()
    val rewardPlacementID: String get() = ad?.rewardPlacementID.orEmpty()
    val feedPlacementID: String get() = ad?.feedPlacementID.orEmpty()
    val splashAdId: String get() = ad?.splashAdId.orEmpty()
    val bannerAdId: String get() = ad?.bannerAdId.orEmpty()
    val csjSplashAdId: String get() = ad?.csjSplashAdId.orEmpty()

    /**
     * The member's or the normal user's switch, by [App.memberStatus]; on while the server has sent
     * no switches.
     */
    fun isAdEnabled(type: AdType): Boolean {
        val switches = AppDataManager.userAdConfig(App.memberStatus != 0) ?: return true
        return when (type) {
            AdType.BANNER -> switches.banner
            AdType.INTERSTITIAL -> switches.interstitial
            AdType.FEED -> switches.feed
            AdType.REWARD -> switches.reward
            AdType.SPLASH -> switches.splash
        }
    }
}
