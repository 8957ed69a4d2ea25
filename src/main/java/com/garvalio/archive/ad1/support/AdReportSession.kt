package com.garvalio.archive.ad1.support

import com.cssky.adadapter.model.AdEcpmInfo
import com.garvalio.archive.ad1.AdBehavior
import com.garvalio.archive.ad1.App

/**
 * One ad flow's report context: every event goes to the backend with the same trigger point,
 * group id, pre-ad flag and watch count.
 */
class AdReportSession(
    private val triggerPoint: String,
    private val type: AdType,
    private val unitId: String,
    private val groupId: String,
    private val isPreAd: Boolean,
    private val lookAdNum: Int,
) {
    /** Info for events that come before the SDK knows the ad: type and unit only. */
    fun emptyInfo(): AdEcpmInfo = AdEcpmInfo(adUniqueId = "", adType = type.code.toString(), placementId = unitId)

    /** Null for a missing info; else the info with the type and unit filled in where the SDK left them empty. */
    fun normalize(info: AdEcpmInfo?): AdEcpmInfo? = info?.copy(
        adType = info.adType?.takeIf { it.isNotEmpty() } ?: type.code.toString(),
        placementId = info.placementId?.takeIf { it.isNotEmpty() } ?: unitId,
    )

    /** Sends [behavior]; [callback] gets whether the backend took the record. */
    fun report(behavior: AdBehavior, info: AdEcpmInfo? = null, callback: ((Boolean) -> Unit)? = null) {
        App.adsViewModel.syncAdRecord(
            info ?: emptyInfo(), groupId, behavior.code, lookAdNum, isPreAd, triggerPoint, callback,
        )
    }
}
