package com.garvalio.archive.ad1.support

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * Waits until a rewarded ad has settled, that is until its host is back in front, before the
 * reward is acted on.
 */
object RewardSettleGate {

    private const val DEFAULT_TIMEOUT_MS = 300_000L
    private const val POLL_MS = 100L

    /**
     * Runs [onSettled] once [host] is resumed (at once for a null host), then [onCleanup]. When the
     * host is destroyed or [timeoutMs] passes first, only [onCleanup] runs. Checks are posted to the
     * main looper, never run inside the caller.
     */
    fun awaitSettle(
        host: Activity?,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        onCleanup: (() -> Unit)? = null,
        onSettled: () -> Unit,
    ) {
        val deadline = System.currentTimeMillis() + timeoutMs
        val check = object : Runnable {
            override fun run() {
                when {
                    host != null && (host.isFinishing || host.isDestroyed) -> onCleanup?.invoke()
                    host == null || isResumed(host) -> {
                        onSettled()
                        onCleanup?.invoke()
                    }
                    System.currentTimeMillis() >= deadline -> onCleanup?.invoke()
                    else -> mainHandler.postDelayed(this, POLL_MS)
                }
            }
        }
        mainHandler.post(check)
    }

    private fun isResumed(host: Activity): Boolean =
        (host as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) ?: true
}
