/*
 * Runs a timed loading dialog for a game: a main-thread ticker raises progress by one every 100 ms
 * and stops at 50 to play a rewarded ad. It resumes only when that ad pays out, and after 100 it
 * waits 400 ms, closes the dialog, shows a toast and passes the stored name and URL to
 * onCompleted. The loading flag, the progress counter and the view references are shared by the
 * ticker, the ad callbacks and the touch handlers, and they are reset whenever the dialog is
 * dismissed. A failed or skipped ad leaves the run waiting at 50 until the progress area is tapped
 * to retry. An outside tap or a cancel ends the run, and release() drops every pending step and
 * the ad banner.
 */
package com.garvalio.archive.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.garvalio.archive.R
import com.garvalio.archive.ad.AdHelper
import com.garvalio.archive.ad1.AdTrigger
import com.garvalio.archive.common.AdEntryBanner
import com.garvalio.archive.common.ToastUtil

/**
 * 调整游戏环境启动流程：加载进度 → 50% 激励广告 → 100% 完成 → Toast → 自动进入游戏。
 */
class GameTuneFlowController(
    private val context: Context,
    private val onCompleted: (gameName: String, gameUrl: String?) -> Unit
) {

    /**
     * The handler uses the main looper, so ticks and the final step run on the UI thread alongside
     * the view updates.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var loadingDialog: Dialog? = null
    private var percentText: TextView? = null
    private var progressBar: ProgressBar? = null
    private var feedAdContainer: ViewGroup? = null

    /**
     * This is true from startTicker until the run finishes or stops, and it stays true while the
     * run waits at 50 for the ad.
     */
    private var loading = false
    private var progress = 0
    private var gameName: String = ""
    private var gameUrl: String? = null

    /**
     * Each tick adds one, so with a 100 ms delay a full run is about 10 seconds of ticking plus
     * the ad; at 50 it returns without posting again, and that is what holds the bar there.
     */
    private val loadStep = object : Runnable {
        override fun run() {
            if (!loading) return
            progress++
            renderProgress()
            if (progress == AD_TRIGGER_PROGRESS) {
                showRewardAd()
                return
            }
            // This is reached only after 50 has been passed; for example, tick 100 calls
            // onReached100 and nothing more is posted.
            if (progress >= 100) {
                onReached100()
                return
            }
            handler.postDelayed(this, LOAD_STEP_DELAY)
        }
    }

    /**
     * This is the last step of a run; the dialog is dismissed before onCompleted, so the callback
     * sees no dialog showing.
     */
    private val doneRunnable = Runnable {
        dismissLoading()
        showToast(R.string.tune_done_entering_toast)
        onCompleted(gameName, gameUrl)
    }

    fun start(gameName: String, gameUrl: String?, iconUrl: String? = null) {
        // A second call while the dialog is up is ignored, so a running flow's name and URL cannot
        // be overwritten.
        if (loadingDialog?.isShowing == true) return
        this.gameName = gameName
        this.gameUrl = gameUrl
        // Drops any completion still pending from an earlier run, so it cannot close the dialog
        // this call opens.
        handler.removeCallbacks(doneRunnable)
        showLoadingDialog(gameName, iconUrl)
    }

    fun release() {
        loading = false
        // A null token removes every callback and message on this handler, which covers both
        // loadStep and doneRunnable.
        handler.removeCallbacksAndMessages(null)
        AdEntryBanner.dismiss()
        dismissLoading()
    }

    fun isShowing(): Boolean = loadingDialog?.isShowing == true

    private fun showLoadingDialog(gameName: String, iconUrl: String?) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_tune_semi, null).apply {
            tag = TUNE_POPUP_ID
            findViewById<TextView?>(R.id.tvLaunchTitle)?.text =
                context.getString(R.string.tune_loading_title_format, gameName)
            findViewById<TextView?>(R.id.tvLaunchStatus)?.text =
                context.getString(R.string.tune_loading_status)
            findViewById<ImageView?>(R.id.ivTuneGameIcon)?.let { iv ->
                if (!iconUrl.isNullOrBlank()) {
                    Glide.with(context).load(iconUrl)
                        .placeholder(R.drawable.bg_placeholder_icon)
                        .into(iv)
                }
            }
            percentText = findViewById(R.id.tvLaunchPercent)
            progressBar = findViewById(R.id.progressLaunch)
        }
        // A fresh dialog starts with no failed ad waiting to be retried.
        adInterrupted = false
        attachOutsideTapHandler(view)
        view.findViewById<View?>(R.id.tuneProgressTouch)?.setOnClickListener {
            onProgressTouch()
        }

        // This cancel lambda runs for the back key; outside taps are handled by
        // attachOutsideTapHandler, since cancelOnOutsideTap is left false here.
        loadingDialog = DialogHelper.showCenterSheet(
            context,
            view,
            DialogHelper.DIM_LOADING_SHEET
        ) {
            stopTickerAndDismiss()
            showToast(R.string.tune_paused_toast)
        }
        // The container is looked up after the dialog is shown, and dismissLoading releases it
        // before dropping the reference.
        feedAdContainer = view.findViewById(R.id.flTuneFeedAdContainer)
        feedAdContainer?.let { ad ->
            (context as? Activity)?.let {
                // Feed ads need an Activity, so with any other Context the container stays empty.
                AdHelper.showFeedAd(it, ad, AdTrigger.TUNE_ENV_DIALOG_FEED.value)
            }
        }
        startTicker()
    }

    private fun attachOutsideTapHandler(root: View) {
        // Uses the same card-and-feed hit test as DialogHelper, but an outside tap stops the run
        // directly instead of going through cancel().
        val cardContainer = (root as? ViewGroup)?.getChildAt(0) ?: return
        val feedContainer = root.findViewById<View>(R.id.flTuneFeedAdContainer)
        root.setOnTouchListener { _, event ->
            if (event.actionMasked != MotionEvent.ACTION_DOWN) return@setOnTouchListener false
            val insideCard = event.x >= cardContainer.left && event.x <= cardContainer.right &&
                event.y >= cardContainer.top && event.y <= cardContainer.bottom
            val insideFeed = feedContainer != null &&
                event.x >= feedContainer.left && event.x <= feedContainer.right &&
                event.y >= feedContainer.top && event.y <= feedContainer.bottom
            if (!insideCard && !insideFeed) {
                stopTickerAndDismiss()
                showToast(R.string.tune_paused_toast)
                true
            } else {
                false
            }
        }
    }

    private fun startTicker() {
        // Every run restarts from 0, and 0% is drawn at once because the first increment comes one
        // delay later.
        progress = 0
        loading = true
        renderProgress()
        handler.postDelayed(loadStep, LOAD_STEP_DELAY)
    }

    private fun stopTickerAndDismiss() {
        loading = false
        // Both pending steps are removed, so neither a tick nor a late completion fires after the
        // dialog is gone.
        handler.removeCallbacks(loadStep)
        handler.removeCallbacks(doneRunnable)
        adInterrupted = false
        dismissLoading()
    }

    /**
     * dismiss() does not fire the dialog's cancel listener, so this path never shows the paused
     * toast by itself.
     */
    private fun dismissLoading() {
        AdHelper.releaseAdContainer(feedAdContainer)
        feedAdContainer = null
        loadingDialog?.dismiss()
        loadingDialog = null
        percentText = null
        progressBar = null
    }

    private fun renderProgress() {
        // For example, progress 37 shows "37%" and sets the bar to 37; after dismissal the views
        // are null and this does nothing.
        percentText?.text = "$progress%"
        progressBar?.progress = progress
    }

    /**
     * Set when the reward ad at 50 errors or is cancelled; only then does a tap on the progress
     * area retry the ad.
     */
    private var adInterrupted = false

    private fun onProgressTouch() {
        if (!adInterrupted) return
        showRewardAd()
    }

    private fun onReached100() {
        // Clearing loading here makes any reward callback that arrives later return early.
        loading = false
        handler.postDelayed(doneRunnable, DONE_HOLD_MS)
    }

    private fun showRewardAd() {
        adInterrupted = false
        val activity = context as? Activity ?: return
        // The banner stays up while the ad loads and is removed by whichever callback ends the ad.
        AdEntryBanner.show(R.string.tune_ad_loading_toast)
        // Progress stays at 50 and loading stays true until one of these callbacks runs.
        AdHelper.showRewardAd(
            activity,
            trigger = AdTrigger.TUNE_ENV_DIALOG_REWARD.value,
            onReward = { deliverReward() },
            onError = { interruptAd() },
            onCancel = { interruptAd() },
            forceShow = true
        )
    }

    /**
     * The ticker is not restarted here; the run waits at 50 with loading still true until
     * onProgressTouch retries the ad.
     */
    private fun interruptAd() {
        AdEntryBanner.dismiss()
        adInterrupted = true
        showToast(R.string.tune_ad_incomplete_toast)
    }

    private fun deliverReward() {
        AdEntryBanner.dismiss()
        // Only a run held at 50 for this ad resumes; a late reward of a closed run leaves a new run's ticker alone.
        if (!loading || progress != AD_TRIGGER_PROGRESS) return
        showToast(R.string.tune_ad_done_toast)
        // Ticking resumes from 50, so the next tick shows 51%.
        handler.postDelayed(loadStep, LOAD_STEP_DELAY)
    }

    private fun showToast(resId: Int) {
        ToastUtil.showShort(resId)
    }

    companion object {
        private const val TUNE_POPUP_ID = 7
        private const val AD_TRIGGER_PROGRESS = 50
        private const val LOAD_STEP_DELAY = 100L
        private const val DONE_HOLD_MS = 400L
    }
}
