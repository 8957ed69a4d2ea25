/*
 * Caps the measured height by rewriting the height MeasureSpec before FrameLayout measures its
 * children. setMaxHeightPx clamps negatives to 0, meaning no cap, and requests layout only when
 * the cap changes.
 */
package com.garvalio.archive.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** 可限制最大高度的 FrameLayout（用于信息流广告容器），0 表示不限制 */
class MaxHeightFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var maxHeightPx = 0

    fun setMaxHeightPx(px: Int) {
        val value = px.coerceAtLeast(0)
        if (value == maxHeightPx) return
        maxHeightPx = value
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        if (maxHeightPx > 0) {
            val mode = MeasureSpec.getMode(heightMeasureSpec)
            val size = MeasureSpec.getSize(heightMeasureSpec)
            // An UNSPECIFIED parent gets AT_MOST cap; otherwise the smaller size keeps its mode,
            // so EXACTLY 500 under a 300 cap becomes EXACTLY 300.
            heightSpec = if (mode == MeasureSpec.UNSPECIFIED) {
                MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST)
            } else {
                MeasureSpec.makeMeasureSpec(minOf(size, maxHeightPx), mode)
            }
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
