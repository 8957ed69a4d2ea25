/*
 * Shows at most one short Toast at a time, either after a 500 ms debounce or at once, and uses a
 * main-looper Handler for the delayed path.
 */
package com.garvalio.archive.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.garvalio.archive.ad1.App

/**
 * Toast 工具类。
 */
object ToastUtil {
    private var toast: Toast? = null
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * The delayed Runnable not yet run, kept so that a newer call or cancel can remove it.
     */
    private var pending: Runnable? = null

    /** showMessage 的延迟显示时长（毫秒） */
    private const val DELAY_MS: Long = 500L

    private val mContext: Context
        get() = App.applicationContext

    /** 500ms 延迟显示 message，连续调用只保留最后一次 */
    fun showMessage(message: String?) {
        if (message.isNullOrEmpty()) return
        // For example, calls at 0 ms and 300 ms remove the first runnable, so only the second
        // message shows, at about 800 ms.
        pending?.let { handler.removeCallbacks(it) }
        val r = Runnable { showNow(message) }
        pending = r
        handler.postDelayed(r, DELAY_MS)
    }

    /** 500ms 延迟显示资源 ID 文本 */
    fun showMessage(resId: Int) {
        showMessage(mContext.getString(resId))
    }

    /** 立即显示 message，并取消待显示的延迟消息 */
    fun showShort(message: String) {
        if (message.isEmpty()) return
        // Drops any delayed message so it cannot appear later and cancel this one.
        pending?.let { handler.removeCallbacks(it) }
        pending = null
        showNow(message)
    }

    /** 立即显示资源 ID 文本 */
    fun showShort(resId: Int) {
        showShort(mContext.getString(resId))
    }

    /** 取消待显示或已显示的 Toast */
    fun cancel() {
        pending?.let { handler.removeCallbacks(it) }
        pending = null
        toast?.cancel()
        toast = null
    }

    private fun showNow(message: String?) {
        // Cleared because the pending runnable has now run or was bypassed.
        pending = null
        try {
            // Cancelling the previous Toast keeps only the newest one on screen.
            toast?.cancel()
            val t = Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
            t.show()
            toast = t
        } catch (ignore: java.lang.Exception) {
            // 显示失败时忽略
        }
    }
}
