/*
 * Retrofit endpoint that posts a paging request for tool games; a non-success HTTP status makes
 * the suspend call throw instead of returning.
 */
package com.garvalio.archive.data.api

import com.garvalio.archive.common.base.BaseResponse
import com.garvalio.archive.data.model.remote.tool.ToolGamePageData
import com.garvalio.archive.data.model.remote.tool.ToolGamePageRequest
import retrofit2.http.Body
import retrofit2.http.POST

interface ToolGameApiService {
    /** 工具游戏分页列表 */
    @POST("tool/game/page")
    suspend fun toolGamePage(
        @Body request: ToolGamePageRequest,
    ): BaseResponse<ToolGamePageData>
}
