package com.garvalio.archive.ad1.support

import com.garvalio.archive.common.base.BaseResponse
import com.garvalio.archive.data.api.config.RetrofitConfig
import com.garvalio.archive.model.SystemInfoData
import retrofit2.http.POST

/**
 * Client of the system configuration that the ad layer is built from; same address setting as
 * [RetrofitConfig].
 */
object AdConfigClient {

    interface Api {
        @POST("system/getAllConfiguration")
        suspend fun getAllConfiguration(): BaseResponse<SystemInfoData>
    }

    val baseUrl: String get() = RetrofitConfig.baseUrl

    val api: Api get() = RetrofitConfig.createService(Api::class.java)
}
