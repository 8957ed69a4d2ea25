/*
 * Binds activity_splash_ads: a FrameLayout root and one inner FrameLayout, looked up by id when
 * bind runs.
 */
package com.garvalio.archive.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.garvalio.archive.R

/** 手写的 activity_splash_ads 视图绑定。 */
class ActivitySplashAdsBinding private constructor(
    override val root: FrameLayout,
    val frameLayout: FrameLayout
) : ViewBinding {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivitySplashAdsBinding {
            val root = inflater.inflate(R.layout.activity_splash_ads, null, false)
            return bind(root)
        }

        /**
         * Throws ClassCastException if the root is not a FrameLayout, and NullPointerException if
         * frame_layout is absent.
         */
        @JvmStatic
        fun bind(root: View): ActivitySplashAdsBinding = ActivitySplashAdsBinding(
            root as FrameLayout,
            root.findViewById<FrameLayout>(R.id.frame_layout)!!
        )
    }
}
