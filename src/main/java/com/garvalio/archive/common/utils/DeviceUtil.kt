package com.garvalio.archive.common.utils

object DeviceUtil {
    /**
     * A device identifier is valid when it is not blank, not a "null"/"unknown" text and not made
     * of zeros and separators only (as unset ids come back).
     */
    fun isValidIdentity(value: String?): Boolean {
        if (value.isNullOrBlank()) return false
        val v = value.trim()
        if (v.equals("null", true) || v.equals("unknown", true)) return false
        return v.any { it != '0' && it != '-' && it != ':' }
    }
}
