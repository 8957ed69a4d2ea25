package com.garvalio.archive.ad

import android.content.Context
import com.cssky.adadapter.AdManager
import com.garvalio.archive.ad1.support.LogUtil

/**
 * Initialises the ad SDK with the configured app id once it is known.
 */
object AdSdkBootstrap {
    private const val TAG = "AdSdkBootstrap"

    fun start(context: Context) {
        if (AdManager.isInitialized()) return
        val ok = AdManager.init(context.applicationContext, Config.appId, Config.appKey)
        LogUtil.d(TAG, "ad SDK init: $ok (appId=${Config.appId.ifEmpty { "未下发" }})")
    }
}
