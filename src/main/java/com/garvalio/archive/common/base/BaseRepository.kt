package com.garvalio.archive.common.base

import com.garvalio.archive.ad1.support.LogUtil
import com.garvalio.archive.data.exception.ApiException
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Coroutine and answer-checking helpers shared by the repositories.
 */
abstract class BaseRepository {

    private val gson = Gson()

    /** Runs [block] off the main thread. */
    suspend fun <T> requestIO(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    /** Logs the HTTP status of a Retrofit answer and hands it on unchanged. */
    fun <T> T.handleResult(): T {
        if (this is Response<*>) LogUtil.d(TAG, "HTTP ${code()} ${raw().request.url.encodedPath}")
        return this
    }

    /** The error body's text, or the HTTP message when there is none. */
    fun Response<*>.errorMessageOf(): String =
        errorBody()?.string()?.takeIf { it.isNotBlank() } ?: message()

    /** Data of a successful answer: HTTP ok, body code 200 and data present; else [ApiException]. */
    fun <T> checkResponse(httpCode: Int, errorMessage: String?, body: BaseResponse<T>?): T =
        checkResponseAllowEmptyData(httpCode, errorMessage, body)
            ?: throw ApiException(httpCode, "data is empty")

    /** As [checkResponse], but an answer without data gives null. */
    fun <T> checkResponseAllowEmptyData(httpCode: Int, errorMessage: String?, body: BaseResponse<T>?): T? {
        if (httpCode !in 200..299) throw ApiException(httpCode, errorMessage)
        if (body == null) throw ApiException(httpCode, "empty body")
        if (body.code != 200) throw ApiException(body.code, body.message)
        return body.data
    }

    /**
     * Reads an answer that comes either bare or wrapped in code/message/data.
     */
    fun <T> JsonObject?.parseBareOrEnvelope(clazz: Class<T>, httpCode: Int, httpMessage: String): T {
        val json = this ?: throw ApiException(httpCode, httpMessage)
        if (!json.has("code") || !json.has("data")) return gson.fromJson(json, clazz)
        val code = json.get("code").asInt
        val message = json.get("message")?.takeIf { it.isJsonPrimitive }?.asString
        if (code != 200) throw ApiException(code, message)
        val data = json.get("data")?.takeIf { !it.isJsonNull } ?: throw ApiException(code, "data is empty")
        return gson.fromJson(data, clazz)
    }

    private companion object {
        const val TAG = "BaseRepository"
    }
}
