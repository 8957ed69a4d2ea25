/*
 * Shows a side panel dialog that slides in from the end edge, half the screen wide and full
 * height. It has three action rows that each close the panel before running their callback, and a
 * cancel row that only closes it. The single dialog field is the shared state: show() refuses to
 * open a second panel while one is visible, and both dismiss() and the cancel listener clear it.
 * Padding taken from the system-bar insets keeps the content clear of the status and navigation
 * bars.
 */
package com.garvalio.archive.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.garvalio.archive.R

/**
 * 用户中心：从右侧划入的抽屉式弹窗。
 */
class UserCenterDrawer(private val activity: Activity) {

    companion object {
        private const val TAG = "UserCenterDrawer"
        private const val WIDTH_RATIO = 0.5f
        private const val DIM_AMOUNT = 0.45f
        private const val MIN_BOTTOM_PADDING_DP = 24
    }

    private var dialog: Dialog? = null

    fun show(
        onAbout: () -> Unit,
        onVersion: () -> Unit,
        onService: () -> Unit
    ) {
        // Repeated calls while the panel is open are ignored, so only one panel and one set of
        // listeners exists at a time.
        if (dialog?.isShowing == true) return

        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_user_center, null)
        applySystemBarInsets(view)
        view.findViewById<View?>(R.id.layoutAbout)?.setOnClickListener {
            Log.d(TAG, "点击关于我们")
            dismiss()
            onAbout()
        }
        view.findViewById<View?>(R.id.layoutVersion)?.setOnClickListener {
            Log.d(TAG, "点击查看版本号")
            dismiss()
            onVersion()
        }
        view.findViewById<View?>(R.id.layoutService)?.setOnClickListener {
            Log.d(TAG, "点击客服")
            dismiss()
            onService()
        }
        view.findViewById<View?>(R.id.btnUserCenterCancel)?.setOnClickListener {
            Log.d(TAG, "点击取消，关闭用户中心")
            dismiss()
        }

        dialog = Dialog(activity).apply {
            setContentView(view)
            setCancelable(true)
            setCanceledOnTouchOutside(true)
            // A back press or an outside tap cancels the dialog, and this drops the reference so
            // the next show() builds a fresh one.
            setOnCancelListener { dialog = null }
            show()
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val screenWidth = activity.resources.displayMetrics.widthPixels
                // The width is half the display width in pixels, so 1080 px gives 540 px; gravity
                // END pins the panel to the end edge.
                setLayout((screenWidth * WIDTH_RATIO).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
                setGravity(Gravity.END)
                setDimAmount(DIM_AMOUNT)
                // The slide itself comes from this window animation style.
                setWindowAnimations(R.style.UserCenterDrawerAnim)
            }
        }
    }

    fun dismiss() {
        // A null dialog makes this a no-op, so repeated calls do nothing extra.
        dialog?.dismiss()
        dialog = null
    }

    fun isShowing(): Boolean = dialog?.isShowing == true

    private fun applySystemBarInsets(root: View) {
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Bottom padding never drops below 24 dp; at density 2.75 that is 66 px, so a 48 px
            // navigation bar still gets 66 px.
            val minPadding = (MIN_BOTTOM_PADDING_DP * v.resources.displayMetrics.density).toInt()
            v.setPadding(
                bars.left,
                bars.top,
                bars.right,
                maxOf(bars.bottom, minPadding)
            )
            // Returning CONSUMED stops the insets from reaching child views, so they are not
            // padded a second time.
            WindowInsetsCompat.CONSUMED
        }
        // Requests an insets dispatch so that the listener above gets called.
        ViewCompat.requestApplyInsets(root)
    }
}
