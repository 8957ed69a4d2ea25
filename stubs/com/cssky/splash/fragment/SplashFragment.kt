// Stand-in for the pre-ad page module (com.cssky.splash): the page asking the user to watch N rewarded ads.
package com.cssky.splash.fragment

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cssky.splash.data.SplashAdData

/**
 * Pre-ad page: a main image, the title, the progress "已观看 X/N" and the "观看视频" button.
 * The host shows the rewarded ad on [SplashEventListener.showReward] and calls [addNum] for each
 * ad fully watched; when the count reaches numberOfAds the listener's complete() is called.
 */
class SplashFragment : Fragment() {

    interface SplashEventListener {
        fun showReward(hasLookAdNum: Int)
        fun showToast(msg: String)
        fun complete()
        fun loadImg(img: ImageView, url: String?)
        fun loadImg2(img: ImageView, url: String?)
        fun setImg(img: ImageView)
    }

    /** Cooldown runnable, posted for buttonCooldownMs after each tap; re-enables the button. */
    lateinit var runnable: Runnable

    private var data = SplashAdData()
    private var listener: SplashEventListener? = null
    private val handler = Handler(Looper.getMainLooper())
    private var count = 0

    /** Uptime until which the button is cooling down. */
    private var cooldownUntil = 0L

    private var mainImg: ImageView? = null
    private var titleText: TextView? = null
    private var progressText: TextView? = null
    private var progressImg: ImageView? = null
    private var watchButton: Button? = null

    private val total: Int get() = data.numberOfAds.coerceAtLeast(1)

    fun setSplashEventListener(listener: SplashEventListener) {
        this.listener = listener
    }

    /** One more ad watched; the last one completes the page (once). */
    fun addNum() {
        if (count >= total) return
        count++
        updata()
        if (count >= total) listener?.complete()
    }

    /** Refreshes texts and images from the current state; does nothing before the view exists. */
    fun updata() {
        val img = mainImg ?: return
        val urls = data.imgUrls
        if (!urls.isNullOrEmpty()) listener?.loadImg(img, urls[0]) else listener?.setImg(img)
        titleText?.text = data.txt ?: DEFAULT_TITLE
        progressText?.text = "已观看 $count/$total"
        progressImg?.let { p ->
            val urls2 = data.imgUrls2
            if (urls2.isNullOrEmpty()) {
                p.visibility = View.GONE
            } else {
                p.visibility = View.VISIBLE
                listener?.loadImg2(p, urls2[count.coerceIn(0, urls2.size - 1)])
            }
        }
        refreshButton()
    }

    /** Removes [runnable] from its handler; throws when [runnable] was never set (callers catch it). */
    fun removeCallback() {
        handler.removeCallbacks(runnable)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        fun dp(v: Int) = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()
        fun text(sizeSp: Float, color: Int) = TextView(ctx).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            setTextColor(color)
            gravity = Gravity.CENTER
        }
        val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
        val match = ViewGroup.LayoutParams.MATCH_PARENT

        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER_HORIZONTAL
        root.setBackgroundColor(Color.WHITE)
        root.setPadding(dp(16), dp(16), dp(16), dp(24))

        val img = ImageView(ctx)
        img.scaleType = ImageView.ScaleType.CENTER_CROP
        root.addView(img, LinearLayout.LayoutParams(match, 0, 1f))

        val title = text(18f, Color.parseColor("#222222"))
        root.addView(title, LinearLayout.LayoutParams(match, wrap).apply { topMargin = dp(16) })

        val progress = text(14f, Color.parseColor("#555555"))
        root.addView(progress, LinearLayout.LayoutParams(match, wrap).apply { topMargin = dp(8) })

        val pImg = ImageView(ctx)
        pImg.scaleType = ImageView.ScaleType.FIT_CENTER
        root.addView(pImg, LinearLayout.LayoutParams(match, dp(40)).apply { topMargin = dp(8) })

        val button = Button(ctx)
        button.text = WATCH_TEXT
        button.setOnClickListener { onWatchTap() }
        // A disabled Button takes no clicks, so taps during the cooldown are caught here for the toast.
        val buttonBox = object : FrameLayout(ctx) {
            override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
                if (!button.isEnabled && ev.actionMasked == MotionEvent.ACTION_DOWN) onWatchTap()
                return false
            }
        }
        buttonBox.addView(button, FrameLayout.LayoutParams(match, wrap))
        root.addView(buttonBox, LinearLayout.LayoutParams(match, wrap).apply { topMargin = dp(16) })

        data.adultPromptText?.let {
            val prompt = text(12f, Color.parseColor("#888888"))
            prompt.text = it
            root.addView(prompt, LinearLayout.LayoutParams(match, wrap).apply { topMargin = dp(8) })
        }

        mainImg = img
        titleText = title
        progressText = progress
        progressImg = pImg
        watchButton = button
        updata()
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (::runnable.isInitialized) handler.removeCallbacks(runnable)
        mainImg = null
        titleText = null
        progressText = null
        progressImg = null
        watchButton = null
    }

    private fun isCoolingDown() = SystemClock.uptimeMillis() < cooldownUntil

    /**
     * During the cooldown a tap only toasts. The cooldown also ends by time, so a removed
     * [runnable] cannot lock the button for good.
     */
    private fun onWatchTap() {
        if (isCoolingDown()) {
            listener?.showToast(WAIT_TOAST)
            return
        }
        val cooldown = data.buttonCooldownMs.coerceAtLeast(0L)
        cooldownUntil = SystemClock.uptimeMillis() + cooldown
        refreshButton()
        if (::runnable.isInitialized) {
            handler.removeCallbacks(runnable)
            handler.postDelayed(runnable, cooldown)
        }
        listener?.showReward(count)
    }

    private fun refreshButton() {
        watchButton?.isEnabled = !isCoolingDown()
    }

    companion object {
        private const val DEFAULT_TITLE = "观看视频解锁全部功能"
        private const val WATCH_TEXT = "观看视频"
        private const val WAIT_TOAST = "请稍候再试"

        /** With [createRunnable] false the caller installs [runnable] itself. */
        fun newInstance(data: SplashAdData, createRunnable: Boolean): SplashFragment {
            val fragment = SplashFragment()
            fragment.data = data
            if (createRunnable) {
                fragment.runnable = Runnable {
                    fragment.cooldownUntil = 0L
                    fragment.refreshButton()
                }
            }
            return fragment
        }
    }
}
