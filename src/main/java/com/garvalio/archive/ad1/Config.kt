/*
 * Forwards ad configuration to com.garvalio.archive.ad.Config. setAdConfig passes the AD model
 * straight through, and each placement or key getter reads the inner object on every access.
 * Values therefore reflect the latest setAdConfig, and this object stores none of them itself.
 */
package com.garvalio.archive.ad1

import com.garvalio.archive.model.AD

/**
 * 广告配置中心 —— 对外适配层。委托给 [com.garvalio.archive.ad.Config]（内部真正存配置）。
 */
object Config {

    /**
     * 把 [AD] 注入内部 ad 模块。
     * ad1 自身不持有配置状态。
     */
    fun setAdConfig(ad: AD) = com.garvalio.archive.ad.Config.setAdConfig(ad)

    val appId: String get() = com.garvalio.archive.ad.Config.appId

    val insertAdId: String get() = com.garvalio.archive.ad.Config.insertAdId

    val rewardPlacementID: String get() = com.garvalio.archive.ad.Config.rewardPlacementID

    val feedPlacementID: String get() = com.garvalio.archive.ad.Config.feedPlacementID

    val splashAdId: String get() = com.garvalio.archive.ad.Config.splashAdId

    val bannerAdId: String get() = com.garvalio.archive.ad.Config.bannerAdId

    val appKey: String get() = com.garvalio.archive.ad.Config.appKey

    val csjSplashAdId: String get() = com.garvalio.archive.ad.Config.csjSplashAdId
}
