/*
 * Sets up dialog windows in two styles: one paints the window black and stretches it full screen,
 * and the other makes it a transparent full-screen layer with centred content and a chosen dim.
 * showCenterSheet builds, shows and styles a dialog with that transparent layer. The sheet window
 * covers the whole screen, so a tap beside the card still lands inside the window. Closing on such
 * taps is therefore done by a touch listener on the content root, not by the dialog's own
 * outside-touch setting.
 */
package com.garvalio.archive.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.garvalio.archive.R

object DialogHelper {

    /** 加载类弹窗：背景更深 */
    const val DIM_LOADING_SHEET = 0.55f

    /** 普通弹窗：背景较浅 */
    const val DIM_SHEET = 0.45f

    /**
     * Makes a window opaque black and full screen, and the fullscreen flag also hides the status
     * bar.
     */
    fun applyFullscreenWindow(window: Window) {
        window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * 显示居中卡片弹窗（Dialog 默认位于屏幕中心，不预留底部区域）。
     *
     * @param dimAmount 背景调暗程度，默认 [DIM_SHEET]
     * @param cancelOnOutsideTap 点击白色卡片以外区域是否关闭
     */
    fun showCenterSheet(
        context: Context,
        contentView: View,
        dimAmount: Float = DIM_SHEET,
        cancelable: Boolean = true,
        cancelOnOutsideTap: Boolean = false,
        onCancel: (() -> Unit)? = null
    ): Dialog {
        val dialog = Dialog(context)
        dialog.setContentView(contentView)
        dialog.setCancelable(cancelable)
        // Stays false because the window fills the screen; the optional card-aware listener below
        // decides outside taps instead.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener { onCancel?.invoke() }
        dialog.show()
        // The layout and dim are applied after show(), so they are the last values set on the
        // window; a null window keeps the platform defaults.
        dialog.window?.let { applyCenterSheetWindow(it, dimAmount) }

        if (cancelOnOutsideTap) {
            // An outside tap goes through cancel(), so the cancel listener and onCancel run just
            // as they do for the back key.
            attachOutsideCardTap(contentView) { dialog.cancel() }
        }

        return dialog
    }

    fun applyCenterSheetWindow(window: Window, dimAmount: Float) {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        window.setGravity(Gravity.CENTER)
        window.decorView.setPadding(0, 0, 0, 0)
        window.setDimAmount(dimAmount)
    }

    /**
     * 弹窗根布局第一个子 View 为白色卡片。
     * - 按下点在卡片或广告容器内：返回 false，交给原布局处理（含广告点击），不关闭
     * - 按下点在透明外围：调用 onOutsideTap 并消费该事件
     */
    private fun attachOutsideCardTap(root: View, onOutsideTap: () -> Unit) {
        // Without a ViewGroup root that has a first child there is no card to test against, so no
        // listener is attached.
        val cardContainer = (root as? ViewGroup)?.getChildAt(0) ?: return
        val feedContainer = root.findViewById<View>(R.id.flTuneFeedAdContainer)
        root.setOnTouchListener { _, event ->
            if (event.actionMasked != MotionEvent.ACTION_DOWN) return@setOnTouchListener false
            // The card's left/top/right/bottom are in the root's coordinates, the same space as
            // event.x/y here; for example, a card from left 40 to right 1040 counts x = 1040 as
            // inside.
            val insideCard = event.x >= cardContainer.left && event.x <= cardContainer.right &&
                event.y >= cardContainer.top && event.y <= cardContainer.bottom
            val insideFeed = feedContainer != null &&
                event.x >= feedContainer.left && event.x <= feedContainer.right &&
                event.y >= feedContainer.top && event.y <= feedContainer.bottom
            if (!insideCard && !insideFeed) {
                onOutsideTap()
                true
            } else {
                false
            }
        }
    }

}
