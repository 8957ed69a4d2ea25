/*
 * Fetches the full system configuration and reports an app open from coroutines.
 * loadAllConfiguration goes through AdConfigClient.api rather than the lazy SystemApiService,
 * which only openApp uses. It logs each failure with the endpoint built from
 * AdConfigClient.baseUrl and throws ApiException.
 */
package com.garvalio.archive.data.repository

import android.util.Log
import com.garvalio.archive.ad1.support.AdConfigClient
import com.garvalio.archive.common.base.BaseRepository
import com.garvalio.archive.data.api.SystemApiService
import com.garvalio.archive.data.api.config.RetrofitConfig
import com.garvalio.archive.data.exception.ApiException
import com.garvalio.archive.model.SystemInfoData

/**
 * 系统接口仓库
 */
class SystemRepository : BaseRepository() {

    companion object {
        private const val TAG = "SystemRepository"
    }

    /**
     * BaseRepository 用于提供 requestIO / checkResponse 等协程工具方法，
     * 这里的 Api 实例通过 RetrofitConfig 创建。
     */
    private val apiService: SystemApiService by lazy {
        RetrofitConfig.createService(SystemApiService::class.java)
    }

    /**
     * 获取全部系统配置。
     * 仅当 code == 200 且 data 非空时返回，否则抛出 [ApiException]。
     */
    suspend fun loadAllConfiguration(): SystemInfoData {
        val response = requestIO {
            AdConfigClient.api.getAllConfiguration()
        }.handleResult()
        // A non-200 code is logged and turned into an ApiException carrying the server's code and
        // message.
        if (response.code != 200) {
            Log.e(
                TAG,
                "系统配置拉取失败：${AdConfigClient.baseUrl}system/getAllConfiguration -> code=${response.code}, message=${response.message}"
            )
            throw ApiException(response.code, response.message)
        }
        // A 200 with null data still fails, so callers get either a non-null SystemInfoData or an
        // exception.
        val data = response.data
            ?: run {
                Log.e(
                    TAG,
                    "系统配置为空：${AdConfigClient.baseUrl}system/getAllConfiguration 返回 200 但 data=null"
                )
                throw ApiException(response.code, "系统配置为空")
            }

        return data
    }

    suspend fun openApp(): String? {
        val response = requestIO { apiService.openApp() }.handleResult()
        // The String? return type lets this path hand back null, unlike loadAllConfiguration,
        // which never returns without data.
        return checkResponseAllowEmptyData(response.code(), response.errorMessageOf(), response.body())
        
    }
}
