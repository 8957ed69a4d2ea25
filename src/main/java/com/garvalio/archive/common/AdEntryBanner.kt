package com.garvalio.archive.common

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.garvalio.archive.ad1.App
import java.lang.ref.WeakReference

/**
 * A text banner over the top of the current activity, shown while an ad is being fetched.
 */
object AdEntryBanner {

    private var bannerRef: WeakReference<TextView>? = null

    /** Shows [resId]'s text over the current activity, replacing a banner already shown. */
    fun show(resId: Int) {
        dismiss()
        val activity = App.currentActivity ?: return
        val content = activity.findViewById<FrameLayout?>(android.R.id.content) ?: return
        val density = activity.resources.displayMetrics.density
        val banner = TextView(activity).apply {
            text = activity.getString(resId)
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#CC222222"))
            gravity = Gravity.CENTER
            val pad = (12 * density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        content.addView(
            banner,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP)
        )
        bannerRef = WeakReference(banner)
    }

    fun dismiss() {
        val banner = bannerRef?.get()
        bannerRef = null
        (banner?.parent as? ViewGroup)?.removeView(banner)
    }
}
