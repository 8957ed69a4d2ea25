package com.garvalio.archive.common.base

/**
 * Envelope of every backend answer.
 */
data class BaseResponse<T>(
    val code: Int = 0,
    val message: String? = null,
    val data: T? = null,
)
