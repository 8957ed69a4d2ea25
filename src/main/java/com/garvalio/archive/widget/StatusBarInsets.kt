package com.garvalio.archive.widget

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

/**
 * 让顶栏延伸到状态栏下方：顶部内边距 = 状态栏高度，总高度 = heightPx + 状态栏高度。
 */
fun View.extendUnderStatusBar(heightPx: Int) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        view.updatePadding(top = top)
        view.layoutParams?.let { lp ->
            lp.height = heightPx + top
            view.layoutParams = lp
        }
        insets
    }
    ViewCompat.requestApplyInsets(this)
}

/**
 * 顶部内边距避让状态栏：原有 paddingTop 加上状态栏高度，insets 原样下传。
 */
fun padTopForStatusBar(view: View) {
    // Captured once, so repeated inset passes do not add the status bar height twice.
    val originalPaddingTop = view.paddingTop
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        val statusBarTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        v.updatePadding(top = originalPaddingTop + statusBarTop)
        insets
    }
    ViewCompat.requestApplyInsets(view)
}
