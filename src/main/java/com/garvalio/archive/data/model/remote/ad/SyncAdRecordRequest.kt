package com.garvalio.archive.data.model.remote.ad

/**
 * One ad event for AD/syncAdRecord.
 */
data class SyncAdRecordRequest(
    val adUniqueId: String,
    val adBehavior: Int,
    val adType: Int,
    val networkId: String?,
    val ecpm: Double,
    val placementId: String?,
    val triggerPoint: String,
    val requestId: String?,
    val groupId: String,
    val isPreAd: Boolean,
    val num: Int,
    val preAdComplete: Int,
)
