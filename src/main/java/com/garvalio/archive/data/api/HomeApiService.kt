/*
 * Retrofit endpoint for home page data; the request body defaults to a fresh HomeIndexRequest, so
 * callers may omit it.
 */
package com.garvalio.archive.data.api

import com.garvalio.archive.common.base.BaseResponse
import com.garvalio.archive.data.model.remote.home.HomeIndexData
import com.garvalio.archive.data.model.remote.home.HomeIndexRequest
import retrofit2.http.Body
import retrofit2.http.POST

interface HomeApiService {
    /** 首页数据 */
    @POST("home/index")
    suspend fun getHomeIndex(
        @Body request: HomeIndexRequest = HomeIndexRequest(),
    ): BaseResponse<HomeIndexData>
}
