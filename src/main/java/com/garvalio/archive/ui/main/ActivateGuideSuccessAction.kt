/*
 * Callback for a successful activation that clears the activity's ad-playing flag, saves
 * activation, shows a success toast, then dismisses the guide.
 */
package com.garvalio.archive.ui.main

import android.content.Context
import com.garvalio.archive.R

internal class ActivateGuideSuccessAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.activateAdPlaying = false
        // apply() writes in the background, so the UI thread is not blocked.
        activity.getSharedPreferences(MainActivity.PREF_ACTIVATE_GUIDE, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(MainActivity.KEY_ASSIST_ACTIVATED, true)
            .apply()
        activity.showToast(R.string.activate_success_toast)
        activity.dismissActivateGuide()
    }
}
