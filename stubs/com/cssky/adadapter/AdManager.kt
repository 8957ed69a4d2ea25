// Stand-in for the ad SDK (com.cssky.adadapter): no real ads, it shows plain placeholders and calls the listeners.
package com.cssky.adadapter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView
import com.cssky.adadapter.listener.FeedAdListener
import com.cssky.adadapter.listener.InterstitialAdListener
import com.cssky.adadapter.listener.RewardAdListener
import com.cssky.adadapter.listener.SplashAdListener
import com.cssky.adadapter.model.AdEcpmInfo
import java.security.MessageDigest
import java.util.UUID

/**
 * Entry point of the ad SDK. Every request either fails (error callback posted on the main looper)
 * or fills an [AdEcpmInfo] and shows a placeholder for its ad type.
 */
object AdManager {

    private const val TYPE_INTERSTITIAL = "2"
    private const val TYPE_FEED = "3"
    private const val TYPE_REWARD = "4"
    private const val TYPE_SPLASH = "5"

    /** 开屏自动关闭时长 */
    private const val SPLASH_DURATION_MS = 3000L
    private const val REWARD_SHOW_MS = 200L
    private const val REWARD_END_MS = 1000L
    private const val REWARD_CLOSE_MS = 1200L

    /** Splash close types passed to onAdClose. */
    private const val CLOSE_SKIP = 1
    private const val CLOSE_TIMEOUT = 2

    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var initialized = false

    @Volatile
    private var oaid: String? = null

    @Volatile
    private var failNext = false

    @Volatile
    private var closeRewardEarly = false

    /** Marks a view as this SDK's placeholder; [onRelease] stops its pending work. */
    private class Placeholder(val onRelease: () -> Unit)

    fun init(context: Context, appId: String, appKey: String): Boolean {
        initialized = appId.isNotEmpty()
        oaid = if (initialized) deviceHash(context) else null
        return initialized
    }

    fun isInitialized(): Boolean = initialized

    fun getOaid(): String? = if (initialized) oaid else null

    /** Placeholder ads need no loading ahead; a preload is accepted and does nothing. */
    fun preloadReward(activity: Activity, unitId: String) {}

    fun showReward(activity: Activity, unitId: String, showAdCount: Boolean, listener: RewardAdListener) {
        val info = request(TYPE_REWARD, unitId) { code, msg -> listener.onAdLoadError(code, msg) } ?: return
        val transId = newId()
        val early = closeRewardEarly
        closeRewardEarly = false
        handler.postDelayed({ listener.onAdShow(info, transId) }, REWARD_SHOW_MS)
        if (early) {
            handler.postDelayed({ listener.onSkippedVideo(info, transId) }, REWARD_END_MS)
        } else {
            handler.postDelayed({
                listener.onVideoComplete(info, transId)
                listener.onReward(info, transId, true, 0, null)
            }, REWARD_END_MS)
        }
        handler.postDelayed({ listener.onAdClose(info, transId) }, REWARD_CLOSE_MS)
    }

    fun showInterstitial(activity: Activity, unitId: String, animate: Boolean, listener: InterstitialAdListener) {
        val info = request(TYPE_INTERSTITIAL, unitId) { code, msg -> listener.onAdLoadError(code, msg) } ?: return
        val transId = newId()
        onMain {
            if (activity.isFinishing || activity.isDestroyed) {
                listener.onAdLoadError(-4, "activity is finishing")
                return@onMain
            }
            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val view = placeholder(activity, "插屏广告", Color.parseColor("#E3F2FD"), Color.parseColor("#1A237E"))
            view.setOnClickListener { listener.onAdClick(info, transId) }
            view.addView(closeText(activity, "关闭", Color.parseColor("#1A237E")) { dialog.dismiss() })
            dialog.setContentView(view, ViewGroup.LayoutParams(dp(activity, 300), dp(activity, 400)))
            dialog.setCanceledOnTouchOutside(false)
            if (animate) dialog.window?.setWindowAnimations(android.R.style.Animation_Dialog)
            dialog.setOnShowListener { listener.onAdShow(info, transId) }
            // Back key and "关闭" both end here, so onAdClose comes once.
            dialog.setOnDismissListener { listener.onAdClose(info, transId) }
            dialog.show()
        }
    }

    fun showFeed(activity: Activity, container: ViewGroup, unitId: String, listener: FeedAdListener) {
        val info = request(TYPE_FEED, unitId) { code, msg -> listener.onAdLoadError(code, msg) } ?: return
        val transId = newId()
        onMain {
            release(container)
            val view = placeholder(activity, "广告", Color.parseColor("#FFF3CD"), Color.parseColor("#333333"))
            view.tag = Placeholder {}
            view.setOnClickListener { listener.onAdClick(info, transId) }
            view.addView(closeText(activity, "×", Color.parseColor("#333333")) {
                container.removeView(view)
                listener.onAdClose(info, transId)
            })
            container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 90)))
            handler.post { listener.onAdShow(info, transId) }
        }
    }

    fun showSplash(activity: Activity, container: ViewGroup, unitId: String, listener: SplashAdListener) {
        val info = request(TYPE_SPLASH, unitId) { _, msg -> listener.onLoadFail(msg) } ?: return
        onMain {
            release(container)
            val view = placeholder(activity, "开屏广告", Color.parseColor("#1E3A5F"), Color.WHITE)
            var closed = false
            lateinit var timeout: Runnable
            fun close(type: Int) {
                if (closed) return
                closed = true
                handler.removeCallbacks(timeout)
                container.removeView(view)
                listener.onAdClose(type, info)
            }
            timeout = Runnable { close(CLOSE_TIMEOUT) }
            // Released by the host: stop silently, no callback.
            view.tag = Placeholder {
                closed = true
                handler.removeCallbacks(timeout)
            }
            view.setOnClickListener { listener.onAdClick(info) }
            view.addView(closeText(activity, "跳过", Color.WHITE) { close(CLOSE_SKIP) })
            container.addView(
                view,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            handler.post {
                listener.onLoadSuccess(info)
                listener.onShowSuccess(info)
            }
            handler.postDelayed(timeout, SPLASH_DURATION_MS)
        }
    }

    /** Removes this SDK's placeholder views (direct children) from [container]. */
    fun release(container: ViewGroup?) {
        container ?: return
        onMain {
            for (i in container.childCount - 1 downTo 0) {
                val child = container.getChildAt(i)
                val tag = child.tag as? Placeholder ?: continue
                tag.onRelease()
                container.removeViewAt(i)
            }
        }
    }

    // —— test-only controls ——

    /** The next request of any type (preload excepted) fails to load. */
    fun failNextLoad() {
        failNext = true
    }

    /** The next rewarded ad shown closes early: onAdShow, onSkippedVideo, onAdClose, no reward. */
    fun closeNextRewardEarly() {
        closeRewardEarly = true
    }

    /** Back to defaults and not initialised; pending ad callbacks are dropped. */
    fun reset() {
        handler.removeCallbacksAndMessages(null)
        initialized = false
        oaid = null
        failNext = false
        closeRewardEarly = false
    }

    // —— internals ——

    /** Returns the filled info, or null after posting [onError] on the main looper. */
    private fun request(type: String, unitId: String, onError: (Int, String) -> Unit): AdEcpmInfo? {
        val forced = failNext
        failNext = false
        val error = when {
            !initialized -> -1 to "sdk not initialized"
            unitId.isEmpty() -> -2 to "empty unit id"
            forced -> -3 to "no fill"
            else -> null
        }
        if (error != null) {
            handler.post { onError(error.first, error.second) }
            return null
        }
        return AdEcpmInfo(
            adUniqueId = newId(),
            adType = type,
            networkId = "local",
            ecpm = "12.5",
            placementId = unitId,
            requestId = newId(),
        )
    }

    private fun newId() = UUID.randomUUID().toString()

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }

    private fun deviceHash(context: Context): String {
        val androidId = Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        val digest = MessageDigest.getInstance("SHA-256").digest("oaid:${androidId.orEmpty()}".toByteArray())
        return digest.take(16).joinToString("") { "%02x".format(it) }
    }

    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /** Solid-colour frame with a centred label. */
    private fun placeholder(context: Context, label: String, bg: Int, fg: Int): FrameLayout {
        val frame = FrameLayout(context)
        frame.setBackgroundColor(bg)
        val text = TextView(context)
        text.text = label
        text.setTextColor(fg)
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        frame.addView(
            text,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
            )
        )
        return frame
    }

    /** Small tappable text at the top end of a placeholder. */
    private fun closeText(context: Context, label: String, fg: Int, onTap: () -> Unit): View {
        val text = TextView(context)
        text.text = label
        text.setTextColor(fg)
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        val pad = dp(context, 8)
        text.setPadding(pad, pad / 2, pad, pad / 2)
        text.setOnClickListener { onTap() }
        text.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END
        )
        return text
    }
}
