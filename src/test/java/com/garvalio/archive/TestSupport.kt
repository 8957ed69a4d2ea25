package com.garvalio.archive

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import com.cssky.adadapter.AdManager
import com.garvalio.archive.ad.AdSdkBootstrap
import com.garvalio.archive.ad1.support.SpUtil
import com.garvalio.archive.common.DeviceIDManager
import com.garvalio.archive.data.api.config.RetrofitConfig
import com.garvalio.archive.model.AD
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** Shared set-up: the backend replacement on a free loopback port, clean singletons, looper helpers. */
object TestSupport {

    val app: GameAssistApplication get() = RuntimeEnvironment.getApplication() as GameAssistApplication

    /** Starts a fresh backend, points the app at it and forgets device ids and SDK state of earlier tests. */
    fun startBackend(): BackendServer {
        val server = BackendServer().start()
        SpUtil.putString(app, RetrofitConfig.KEY_BASE_URL, server.baseUrl)
        DeviceIDManager.boxId = null
        DeviceIDManager.oaid = null
        AdManager.reset()
        return server
    }

    /** The ad configuration and SDK start that the start-up chain sets before the screens open. */
    fun startAds() {
        com.garvalio.archive.ad1.Config.setAdConfig(
            AD(id = "7", appId = "a", appKey = "k", insertAdId = "i", rewardPlacementID = "r", feedPlacementID = "f", splashAdId = "s")
        )
        AdSdkBootstrap.start(app)
    }

    /** Runs the main looper (advancing its clock by [stepMs] a turn) until [condition] holds. */
    fun waitFor(timeoutMs: Long = 15_000, stepMs: Long = 50, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(10)
        }
    }

    /** Lets [ms] of main-looper time pass. */
    fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

    /** Starts the manifest's launcher activity, as the home screen would. */
    fun launchApp(): ActivityController<Activity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** Every visible text under [view], in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The visible view under [view] whose text is [text]. */
    fun viewWithText(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { viewWithText(view.getChildAt(it), text) }
        else -> null
    }
}
