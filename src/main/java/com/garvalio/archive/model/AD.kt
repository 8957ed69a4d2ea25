package com.garvalio.archive.model

/**
 * Ad configuration of the server: its id and the ad unit ids.
 */
data class AD(
    val id: String? = null,
    val appId: String? = null,
    val appKey: String? = null,
    val insertAdId: String? = null,
    val rewardPlacementID: String? = null,
    val feedPlacementID: String? = null,
    val splashAdId: String? = null,
    val bannerAdId: String? = null,
    val csjSplashAdId: String? = null,
)
