/*
 * Callback for a closed foreground-return splash ad that logs the close, detaches the container
 * from the content root, and clears the activity's reference.
 */
package com.garvalio.archive.ui.main

import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout

internal class SplashAdDismissAction(
    private val contentRoot: ViewGroup,
    private val container: FrameLayout,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        Log.d("MainActivity", "前后台切换开屏广告已关闭")
        contentRoot.removeView(container)
        activity.splashAdContainer = null
    }
}
