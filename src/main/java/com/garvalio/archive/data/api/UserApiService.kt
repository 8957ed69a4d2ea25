/*
 * Retrofit endpoints for the user account: signing in, checking the session, reading profile and
 * balance, and reporting behaviour. Every method returns the raw Response, so callers check HTTP
 * success before reading the body.
 */
package com.garvalio.archive.data.api

import com.garvalio.archive.common.base.BaseResponse
import com.garvalio.archive.data.model.remote.behavior.BehaviorAddRequest
import com.garvalio.archive.data.model.remote.user.FindUserInfoRequest
import com.garvalio.archive.data.model.remote.user.LoginData
import com.garvalio.archive.data.model.remote.user.LoginRequest
import com.garvalio.archive.data.model.remote.user.UserBalanceData
import com.garvalio.archive.data.model.remote.user.UserInfoData
import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface UserApiService {

    @POST("login/new/login")
    suspend fun login(@Body request: LoginRequest): Response<BaseResponse<LoginData>>

    /**
     * The body is a plain JsonObject rather than a BaseResponse, so callers read its fields
     * themselves.
     */
    @POST("user/loginValidAndUmid")
    suspend fun loginValid(): Response<JsonObject>

    @POST("user/findUserInfo")
    suspend fun findUserInfo(@Body request: FindUserInfoRequest): Response<BaseResponse<UserInfoData>>

    @POST("user/balance")
    suspend fun balance(): Response<BaseResponse<UserBalanceData>>

    /** 上报用户行为 */
    @POST("user/behaviorAdd")
    suspend fun behaviorAdd(@Body request: BehaviorAddRequest): Response<BaseResponse<Boolean>>

}
