/*
 * Retrofit endpoint that posts a category request and returns the game list unwrapped, so a
 * non-success HTTP status makes the suspend call throw.
 */
package com.garvalio.archive.data.api

import com.garvalio.archive.common.base.BaseResponse
import com.garvalio.archive.data.model.remote.classification.GameListByCategoryData
import com.garvalio.archive.data.model.remote.classification.GameListByCategoryRequest
import retrofit2.http.Body
import retrofit2.http.POST

interface GameApiService {
    /** 按分类获取游戏列表 */
    @POST("game/listByCategory")
    suspend fun gameListByCategory(
        @Body request: GameListByCategoryRequest,
    ): BaseResponse<GameListByCategoryData>
}
