/*
 * Builds a SyncAdRecordRequest from an ad's eCPM info plus the caller's group, behavior, count and
 * trigger point, and posts it through a lazily created AdApiService. The call runs inside
 * requestIO, its result passes through handleResult, and checkResponse decides the Boolean
 * returned.
 */
package com.garvalio.archive.data.repository

import com.cssky.adadapter.model.AdEcpmInfo
import com.garvalio.archive.ad1.support.AdType
import com.garvalio.archive.ad1.support.AppDataManager
import com.garvalio.archive.common.base.BaseRepository
import com.garvalio.archive.data.api.AdApiService
import com.garvalio.archive.data.api.config.RetrofitConfig
import com.garvalio.archive.data.model.remote.ad.SyncAdRecordRequest

class AdRepository : BaseRepository() {

    /**
     * BaseRepository 用于提供 requestIO / checkResponse 等协程工具方法，
     * 这里的 Api 实例通过 RetrofitConfig 创建。
     */
    private val apiService: AdApiService by lazy {
        RetrofitConfig.createService(AdApiService::class.java)
    }

    /**
     * 上报广告记录
     */
    suspend fun syncAdRecord(
        adsInfo: AdEcpmInfo,
        groupId: String,
        adBehavior: Int,
        num :Int,
        isPreAd:Boolean,
        triggerPoint:String,
    ): Boolean {
        // Text fields that fail to parse fall back: an adType of "x" becomes AdType.NONE.code, and
        // a null ecpm becomes 0.0. The final flag is 1 only for a preloaded ad whose num reaches
        // numberOfAds, e.g. num 3 against numberOfAds 3; with no ad data the threshold is 0, so
        // every preloaded record gets 1.
        val adRecordRequest = SyncAdRecordRequest(
            adsInfo.adUniqueId ?: "",
            adBehavior,
            adsInfo.adType?.toIntOrNull() ?: AdType.NONE.code,
            adsInfo.networkId,
            adsInfo.ecpm?.toDoubleOrNull() ?: 0.0,
            adsInfo.placementId,
            triggerPoint,
            adsInfo.requestId,
            groupId,
            isPreAd,
            num,
            if(isPreAd && num >= (AppDataManager.adData?.numberOfAds ?: 0)) 1 else 0,
        )
        val response = requestIO {
            apiService.syncAdRecord(adRecordRequest)
        }.handleResult()
        return checkResponse(response.code(), response.errorMessageOf(), response.body())
    }
}
