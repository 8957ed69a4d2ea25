package com.garvalio.archive.model

/**
 * Answer of system/getAllConfiguration: the system block and the pre-ad page data.
 */
data class SystemInfoData(
    val sys: SysConfig? = null,
    val advertisement: AdData? = null,
)

data class SysConfig(
    val ad: AD? = null,
    val userAdConfigNormal: UserAdConfig? = null,
    val userAdConfigMember: UserAdConfig? = null,
)

/**
 * Per-user ad switches sent by the server: 1 turns an ad type on, 0 turns it off.
 */
data class UserAdConfig(
    val banner: Int = 1,
    val interstitial: Int = 1,
    val feed: Int = 1,
    val reward: Int = 1,
    val splash: Int = 1,
)
