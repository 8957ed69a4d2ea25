package com.garvalio.archive.ad1.support

import com.cssky.splash.fragment.SplashFragment

/**
 * Installs the pre-ad page's button cooldown runnable from the app, so that the activity can
 * always remove it again.
 */
object SplashRunnableCompat {

    /** The pre-ad module lets the app install the runnable. */
    fun isUsable(): Boolean = true

    fun install(fragment: SplashFragment) {
        fragment.runnable = Runnable { fragment.updata() }
    }
}
