package com.garvalio.archive.ad1.support

/**
 * Runs [onTimeout] when [start] is not followed by [cancel] within [timeoutMs].
 */
class AdLoadWatchdog(private val timeoutMs: Long, private val onTimeout: () -> Unit) {

    private val timeout = Runnable { onTimeout() }

    fun start() {
        mainHandler.removeCallbacks(timeout)
        mainHandler.postDelayed(timeout, timeoutMs)
    }

    fun cancel() {
        mainHandler.removeCallbacks(timeout)
    }
}
