package com.garvalio.archive.ad1.support

import com.garvalio.archive.model.AD
import com.garvalio.archive.model.AdData
import com.garvalio.archive.model.UserAdConfig

/** The part of the system configuration that the ad layer and the headers read. */
data class AdSystemInfo(val ad: AD?)

/** Which ad types a user may be shown. */
data class AdSwitchConfig(
    val banner: Boolean,
    val interstitial: Boolean,
    val feed: Boolean,
    val reward: Boolean,
    val splash: Boolean,
)

fun UserAdConfig.toAdSwitchConfig() = AdSwitchConfig(
    banner = banner == 1,
    interstitial = interstitial == 1,
    feed = feed == 1,
    reward = reward == 1,
    splash = splash == 1,
)

/**
 * Holds the configuration loaded at start-up.
 */
object AppDataManager {
    @Volatile
    var systemInfoData: AdSystemInfo? = null

    @Volatile
    var adData: AdData? = null

    @Volatile
    private var normalAdConfig: AdSwitchConfig? = null

    @Volatile
    private var memberAdConfig: AdSwitchConfig? = null

    fun setUserAdConfigs(normal: AdSwitchConfig?, member: AdSwitchConfig?) {
        normalAdConfig = normal
        memberAdConfig = member
    }

    /** The switches for a member or a normal user; null until the server sent them. */
    fun userAdConfig(member: Boolean): AdSwitchConfig? = if (member) memberAdConfig else normalAdConfig
}
