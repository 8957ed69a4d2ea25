/*
 * Drives a repeating interstitial cycle. start runs a single 60-second CountDownTimer; when it
 * finishes, an interstitial is shown through AdShowManager if any target page is visible.
 * Otherwise pendingShow is set, and the next onTargetVisible shows the ad at once. The delegate
 * passed along has startTimer set to true, so closing that ad calls start again.
 * IntersAdStateDelegate.onAdShow calls cancel, and that cancel is what clears countDownTimer so
 * the next start is not a no-op.
 */
package com.garvalio.archive.ad1

import android.os.CountDownTimer
import com.garvalio.archive.ad1.adaction.IntersAdStateDelegate
import com.garvalio.archive.ad1.support.LogUtil

/**
 * 插屏广告定时器。每 60 秒尝试弹一次插屏。
 *
 * 记录当前可见的页面；到点时若有可见页面就展示，否则等页面可见时补弹。
 */
object IntersTimer {

    private const val TAG = "IntersTimer"
    private const val INTERVAL = 60 * 1000L

    /**
     * 页面标识。外部调用 [onTargetVisible] / [onTargetHidden] 时用这些常量。
     */
    const val TARGET_CLASS = "class"
    const val TARGET_MINE = "mine"

    private var countDownTimer: CountDownTimer? = null
    private var pendingShow = false

    /**
     * 当前可见的页面集合。
     */
    private val activeTargets = mutableSetOf<String>()

    /**
     * 某个页面转为可见时调用。如果“定时器到点但当时无可见页面”的
     * 情况下到来，就立刻补弹。否则开始计时。
     */
    fun onTargetVisible(targetKey: String) {
        activeTargets.add(targetKey)
        if (pendingShow) {
            pendingShow = false
            tryShowAd()
        } else {
            start()
        }
    }

    /**
     * 某个页面不可见时调用。
     */
    fun onTargetHidden(targetKey: String) {
        activeTargets.remove(targetKey)
    }

    /**
     * 开始计时器。如果已经在运行就直接返回。
     */
    fun start() {
        // A non-null reference means the timer is running or has finished without being cancelled.
        // After onFinish the reference stays set, so start does nothing until cancel clears it.
        if (countDownTimer != null) return
        countDownTimer = object : CountDownTimer(INTERVAL, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                LogUtil.d(TAG, "onTick: $millisUntilFinished")
            }

            override fun onFinish() {
                LogUtil.d(TAG, "onFinish")
                if (activeTargets.isNotEmpty()) {
                    tryShowAd()
                } else {
                    pendingShow = true
                }
            }
        }
        countDownTimer?.start()
        LogUtil.d(TAG, "timer start>>>")
    }

    /**
     * 立即取消计时器，并清除待补弹状态。
     */
    fun cancel() {
        LogUtil.d(TAG, "timer cancel>>>")
        pendingShow = false
        countDownTimer?.cancel()
        countDownTimer = null
    }

    private fun tryShowAd() {
        AdShowManager.showIntersAd(
            App.currentActivity,
            IntersAdStateDelegate(
                AdTrigger.TIMER_INTERS.value,
                startTimer = true,
            ),
            false
        )
    }
}
