// Stand-in for the device-id (anti-fraud) service (com.ishumei.smantifraud): derives a stable id from the device locally.
package com.ishumei.smantifraud

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

/**
 * Device-id service. [create] derives the box id from ANDROID_ID and the organization and hands it
 * to the registered callback on the calling thread.
 */
object SmAntiFraud {

    class SmOption {
        internal var organization: String? = null
        internal var appId: String? = null
        internal var publicKey: String? = null
        internal var notCollect: Set<String> = emptySet()

        fun setOrganization(v: String) {
            organization = v
        }

        fun setAppId(v: String) {
            appId = v
        }

        fun setPublicKey(v: String) {
            publicKey = v
        }

        fun setNotCollect(v: Set<String>) {
            notCollect = v
        }
    }

    interface IServerSmidCallback {
        fun onSuccess(boxId: String)
        fun onError(errCode: Int)
    }

    @Volatile
    private var callback: IServerSmidCallback? = null

    /** A later registration replaces the earlier one. */
    fun registerServerIdCallback(callback: IServerSmidCallback) {
        this.callback = callback
    }

    /** "BX" + 32 hex chars; an empty organization reports onError(-1) and returns false. */
    fun create(context: Context, option: SmOption): Boolean {
        val organization = option.organization
        if (organization.isNullOrEmpty()) {
            callback?.onError(-1)
            return false
        }
        val androidId = Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        val digest = MessageDigest.getInstance("SHA-256").digest("${androidId.orEmpty()}|$organization".toByteArray())
        val boxId = "BX" + digest.take(16).joinToString("") { "%02x".format(it) }
        callback?.onSuccess(boxId)
        return true
    }
}
