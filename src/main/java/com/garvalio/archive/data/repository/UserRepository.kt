/*
 * Wraps the user endpoints: checking the stored token, logging in with device identifiers,
 * fetching user info and balance, and reporting behaviour. Each method runs its service call
 * through requestIO and handleResult, then turns the HTTP response into data with checkResponse or
 * parseBareOrEnvelope. The methods share state through SpUtil keys (TOKEN, RISK_ID, RISK_STATUS,
 * BOX_ID) and App.memberStatus. login writes the token that loginValid later reads for its log
 * line.
 */
package com.garvalio.archive.data.repository

import android.os.Build
import com.garvalio.archive.ad1.App
import com.garvalio.archive.ad1.support.AppDataManager
import com.garvalio.archive.ad1.support.LogUtil
import com.garvalio.archive.ad1.support.SpUtil
import com.garvalio.archive.common.DeviceIDManager
import com.garvalio.archive.common.base.BaseRepository
import com.garvalio.archive.data.api.UserApiService
import com.garvalio.archive.data.api.config.RetrofitConfig
import com.garvalio.archive.data.exception.ApiException
import com.garvalio.archive.data.model.remote.behavior.BehaviorAddRequest
import com.garvalio.archive.data.model.remote.user.FindUserInfoRequest
import com.garvalio.archive.data.model.remote.user.LoginData
import com.garvalio.archive.data.model.remote.user.LoginRequest
import com.garvalio.archive.data.model.remote.user.LoginValidAndUmidData
import com.garvalio.archive.data.model.remote.user.UserBalanceData
import com.garvalio.archive.data.model.remote.user.UserInfoData

/**
 * 用户相关仓库：免登录、登录、用户信息查询、余额查询。
 */
class UserRepository : BaseRepository() {

    /**
     * Created lazily on first use, so Retrofit service creation happens once per repository
     * instance and only when a method is called.
     */
    private val apiService by lazy { RetrofitConfig.createService(UserApiService::class.java) }
    /**
     * A getter, so App.applicationContext is read again on every access.
     */
    private val appContext get() = App.applicationContext

    /** 日志中只标注 token 是否存在及其长度，不输出明文。 */
    private fun tokenOf(value: String?): String =
        if (value.isNullOrEmpty()) "无" else "${value.length}字符"

    /**
     * Masks device identifiers in the login log the same way tokenOf masks the token, but labels a
     * null or empty value differently; a 16-character oaid logs as "16字符".
     */
    private fun describe(value: String?): String =
        if (value.isNullOrEmpty()) "空" else "${value.length}字符"

    /**
     * A non-successful HTTP status throws ApiException with the status code and error message.
     * Otherwise the body is parsed into LoginValidAndUmidData, with the code and message passed
     * along.
     */
    suspend fun loginValid(): LoginValidAndUmidData {
        // This stored token is read only to log its length here.
        val localToken = SpUtil.getString(appContext, "TOKEN")
        LogUtil.d(LOGIN_TAG, "本地已有 token（${tokenOf(localToken)}），向服务端校验是否仍然有效")
        val response = requestIO { apiService.loginValid() }.handleResult()
        if (!response.isSuccessful) {
            LogUtil.e(LOGIN_TAG, "token 校验失败：HTTP ${response.code()} ${response.errorMessageOf()}")
            throw ApiException(response.code(), response.errorMessageOf())
        }
        val data = response.body().parseBareOrEnvelope(
            LoginValidAndUmidData::class.java, response.code(), response.message()
        )
        LogUtil.d(LOGIN_TAG, "token 校验结果：valid=${data.valid}（false 则重新登录）")
        return data
    }

    suspend fun login(
        boxId: String,
        adId: String,
    ): LoginData {
        // An empty boxId argument falls back to DeviceIDManager.boxId, and to "" when that is null
        // too.
        val requestBody = LoginRequest(
            boxId = boxId.ifEmpty { DeviceIDManager.boxId ?: "" },
            oaid = DeviceIDManager.oaid,
            umiId = DeviceIDManager.umid,
            deviceBrand = Build.MANUFACTURER,
            channel = App.channel,
            deviceModel = Build.MODEL,
            "0",
            adId = adId
        )
        LogUtil.d(
            LOGIN_TAG,
            "发起登录：boxId=${describe(requestBody.boxId)} oaid=${describe(requestBody.oaid)} umid=${describe(requestBody.umiId)}" +
                " channel=${requestBody.channel} adId=${requestBody.adId} device=${requestBody.deviceBrand}/${requestBody.deviceModel}"
        )
        // Start time for the elapsed milliseconds reported in the success log.
        val startAt = System.currentTimeMillis()

        val response = requestIO { apiService.login(requestBody) }.handleResult()
        val body = response.body()
        LogUtil.d(LOGIN_TAG, "登录响应：HTTP ${response.code()}，body=$body")
        // The exception is logged and rethrown unchanged, so callers still receive the original
        // error.
        val data = try {
            checkResponse(response.code(), response.errorMessageOf(), body)
        } catch (error: Exception) {
            LogUtil.e(LOGIN_TAG, "登录失败（服务端未通过）：${error.message}")
            throw error
        }

        // Preferences are written only after checkResponse returns. An empty riskStatus is stored
        // as "0".
        SpUtil.putString(appContext, "TOKEN", data.token)
        SpUtil.putString(appContext, "RISK_ID", data.riskId)
        SpUtil.putString(appContext, "RISK_STATUS", data.riskStatus.ifEmpty { "0" })

        // Stores the device manager's current boxId, not the argument. When it is null, any
        // previously stored BOX_ID stays as it was.
        val currentBoxId = DeviceIDManager.boxId
        if (currentBoxId != null) {
            SpUtil.putString(appContext, "BOX_ID", currentBoxId)
        }

        LogUtil.d(
            LOGIN_TAG,
            "登录成功：token=${tokenOf(data.token)} 已写入 SP，riskStatus=${data.riskStatus} riskId=${data.riskId}" +
                " channelId=${data.channelId} subChannelId=${data.subChannelId} umInit=${data.umInit}，" +
                "耗时 ${System.currentTimeMillis() - startAt}ms"
        )

        return data
    }

    suspend fun findUserInfo(): UserInfoData {
        val systemInfoData = AppDataManager.systemInfoData
        // Null when system info or its ad is missing; the request is still sent with a null adId.
        val adId = systemInfoData?.ad?.id
        val body = FindUserInfoRequest(adId)
        val response = requestIO { apiService.findUserInfo(body) }.handleResult()
        val data = checkResponse(response.code(), response.errorMessageOf(), response.body())
        val riskStatus = data.riskStatus
        // RISK_STATUS is overwritten only when the server returns a value, so a null keeps the one
        // login stored.
        if (riskStatus != null) {
            SpUtil.putString(appContext, "RISK_STATUS", riskStatus)
        }
        return data
    }

    suspend fun getBalance(): UserBalanceData {
        val response = requestIO { apiService.balance() }.handleResult()
        val result = checkResponse(response.code(), response.errorMessageOf(), response.body())
        // memberStatus changes only when data is present. The whole result is returned either way.
        result.data?.let {
            App.memberStatus = it.memberStatus
        }
        return result
    }

    suspend fun behaviorAdd(request: BehaviorAddRequest): Boolean? {
        val response = requestIO { apiService.behaviorAdd(request) }.handleResult()
        // Uses checkResponseAllowEmptyData instead of checkResponse, and returns a nullable
        // Boolean.
        return checkResponseAllowEmptyData(response.code(), response.errorMessageOf(), response.body())
    }

    companion object {
        const val LOGIN_TAG = "Login"
    }
}
