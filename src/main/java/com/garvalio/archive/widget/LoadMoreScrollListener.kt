/*
 * Calls onNearBottom on every downward scroll event while the last visible item lies within
 * THRESHOLD positions of the end, so callers must ignore repeats themselves. Upward scrolls, empty
 * lists and other layout managers do nothing.
 */
package com.garvalio.archive.widget

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 分页滚动监听：向下滚动且最后可见位置距末尾不超过 [THRESHOLD] 项时回调 onNearBottom。
 * 适用于 LinearLayoutManager / GridLayoutManager。
 */
class LoadMoreScrollListener(private val onNearBottom: () -> Unit) : RecyclerView.OnScrollListener() {

    companion object {
        private const val THRESHOLD = 4
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy <= 0) return
        // GridLayoutManager 继承自 LinearLayoutManager
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val total = layoutManager.itemCount
        if (total == 0) return
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        if (lastVisible == RecyclerView.NO_POSITION) return
        // With 20 items, positions 15 through 19 trigger it.
        if (lastVisible >= total - 1 - THRESHOLD) onNearBottom()
    }
}
