/*
 * Sets up app-wide state once at process start: App is attached first, each activity resume is
 * then forwarded to App.notifyActivityResumed, and device id work starts last through
 * DeviceIDManager.
 */
package com.garvalio.archive

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.garvalio.archive.ad1.App
import com.garvalio.archive.common.DeviceIDManager

class GameAssistApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Attached before the lifecycle callbacks are registered, so no resume can reach App
        // before attach has run.
        App.attach(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = App.notifyActivityResumed(activity)
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // initUMConfigure is called before startCollectDeviceId, both on the main thread inside
        // onCreate.
        DeviceIDManager.initUMConfigure()
        DeviceIDManager.startCollectDeviceId()
    }
}
