package com.garvalio.archive.ad1.support

import android.app.Activity
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.garvalio.archive.R

object GlideUtil {
    /** The pre-ad page's main image: the local design image shows until the server's loads. */
    fun loadSplashImage(activity: Activity, url: String?, img: ImageView) {
        if (activity.isDestroyed) return
        Glide.with(activity).load(url).placeholder(R.drawable.ic_bg).error(R.drawable.ic_bg).into(img)
    }

    fun loadImage(activity: Activity, url: String?, img: ImageView) {
        if (activity.isDestroyed) return
        Glide.with(activity).load(url).placeholder(R.drawable.bg_placeholder_icon).into(img)
    }
}
