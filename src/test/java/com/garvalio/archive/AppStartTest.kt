package com.garvalio.archive

import com.garvalio.archive.ui.activity.SplashAdsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app from its launcher on the backend replacement. Run alone (see README) it also prints the
 * screen it reached and its texts.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val server = TestSupport.startBackend()

    @After
    fun tearDown() = server.stop()

    @Test
    fun launcherShowsPreAdPageFilledFromBackend() {
        val activity = TestSupport.launchApp().get()
        assertTrue(activity is SplashAdsActivity)
        TestSupport.waitFor { TestSupport.texts(activity.window.decorView).any { it.contains("观看3个视频") } }
        val texts = TestSupport.texts(activity.window.decorView)
        println("screen: ${activity.javaClass.simpleName}")
        texts.forEach { println("  $it") }
        assertTrue(texts.any { it.contains("0/3") })
        assertEquals("system/getAllConfiguration", server.requests.first())
    }
}
