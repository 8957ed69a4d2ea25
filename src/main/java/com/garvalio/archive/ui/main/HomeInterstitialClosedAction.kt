/*
 * Callback for a closed home interstitial ad that only writes a debug log.
 */
package com.garvalio.archive.ui.main

import android.util.Log

internal object HomeInterstitialClosedAction : () -> Unit {
    override fun invoke() {
        Log.d("MainActivity", "首页插屏广告已关闭")
    }
}
