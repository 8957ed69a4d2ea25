/*
 * Retrofit endpoints without request bodies: one returns the unwrapped system config, the other
 * reports an app launch as a raw Response.
 */
package com.garvalio.archive.data.api

import com.garvalio.archive.common.base.BaseResponse
import com.garvalio.archive.model.SystemInfoData
import retrofit2.Response
import retrofit2.http.POST

interface SystemApiService {

    @POST("system/config")
    suspend fun getSystemConfig(): BaseResponse<SystemInfoData>

    /**
     * 上报APP打开记录
     */
    @POST("system/openApp")
    suspend fun openApp(): Response<BaseResponse<String>>

}
