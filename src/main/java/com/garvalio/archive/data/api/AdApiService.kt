/*
 * Retrofit endpoint posting an ad record to sync; it returns the raw Response, exposing HTTP
 * status beside the Boolean body.
 */
package com.garvalio.archive.data.api

import com.garvalio.archive.common.base.BaseResponse
import com.garvalio.archive.data.model.remote.ad.SyncAdRecordRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface AdApiService {
    @POST("AD/syncAdRecord")
    suspend fun syncAdRecord(@Body request: SyncAdRecordRequest): Response<BaseResponse<Boolean>>
}
