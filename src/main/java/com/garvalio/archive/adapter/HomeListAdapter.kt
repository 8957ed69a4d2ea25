/*
 * Feeds a RecyclerView with notice bars and app entries from items, plus one footer row whenever
 * loadState is not IDLE. A position maps straight onto items, and the footer, when it exists, sits
 * at items.size. updateData replaces everything, appendEntries adds a page of apps just before the
 * footer, and setLoadState inserts, removes or redraws the footer with precise notifications.
 * Clicks go to the three constructor callbacks.
 */
package com.garvalio.archive.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.garvalio.archive.R
import com.garvalio.archive.data.model.remote.home.HomeAppEntry

/** 首页列表的一行：公告条或应用条目 */
sealed class HomeItem {
    data class NoticeBar(val text: String) : HomeItem()
    data class App(val entry: HomeAppEntry) : HomeItem()
}

/**
 * 首页列表：公告条 + 应用条目 + 底部状态行（加载中 / 加载失败点击重试 / 没有更多，IDLE 时不显示）。
 */
class HomeListAdapter(
    private val onAppClick: (HomeAppEntry) -> Unit,
    private val onNoticeBarClick: () -> Unit,
    private val onLoadErrorRetry: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_NOTICE = 0
        private const val TYPE_APP = 1
        private const val TYPE_FOOTER = 2
    }

    private val items = ArrayList<HomeItem>()
    /**
     * Decides on its own whether the footer exists; updateData does not reset it.
     */
    private var loadState = LoadState.IDLE

    private val hasFooter: Boolean get() = loadState != LoadState.IDLE

    /** 替换全部数据（首页第 1 页） */
    fun updateData(items: List<HomeItem>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /** 在末尾追加一页应用条目 */
    fun appendEntries(entries: List<HomeAppEntry>) {
        // An empty page sends no notification and leaves the footer to setLoadState.
        if (entries.isEmpty()) return
        // Example: with 20 rows and 10 new entries, positions 20 to 29 are inserted and the footer
        // moves from 20 to 30.
        val start = items.size
        entries.forEach { items.add(HomeItem.App(it)) }
        notifyItemRangeInserted(start, entries.size)
    }

    /** 更新底部状态行 */
    fun setLoadState(state: LoadState) {
        // Repeating the current state sends no notification.
        if (state == loadState) return
        val hadFooter = hasFooter
        loadState = state
        val footerPos = items.size
        // Example with 20 rows: IDLE to LOADING inserts the footer at 20, LOADING to END changes
        // row 20, and END to IDLE removes row 20.
        when {
            hadFooter && hasFooter -> notifyItemChanged(footerPos)
            hadFooter -> notifyItemRemoved(footerPos)
            hasFooter -> notifyItemInserted(footerPos)
        }
    }

    override fun getItemCount(): Int = items.size + if (hasFooter) 1 else 0

    override fun getItemViewType(position: Int): Int {
        // Any position at or past items.size is the footer; getItemCount allows at most one such
        // position.
        if (position >= items.size) return TYPE_FOOTER
        return when (items[position]) {
            is HomeItem.NoticeBar -> TYPE_NOTICE
            is HomeItem.App -> TYPE_APP
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_NOTICE -> NoticeViewHolder(inflater.inflate(R.layout.item_home_notice, parent, false))
            TYPE_APP -> AppViewHolder(inflater.inflate(R.layout.item_home_app, parent, false))
            else -> FooterViewHolder(inflater.inflate(R.layout.item_list_footer, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold because the holder type was chosen by getItemViewType for the same
        // position.
        when (holder) {
            is NoticeViewHolder -> holder.bind(items[position] as HomeItem.NoticeBar)
            is AppViewHolder -> holder.bind((items[position] as HomeItem.App).entry)
            is FooterViewHolder -> holder.bind(loadState)
        }
    }

    private inner class NoticeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvNotice: TextView = view.findViewById(R.id.tvNotice)

        init {
            // Set once when the holder is created, since a notice bar's click needs no row data.
            view.setOnClickListener { onNoticeBarClick() }
        }

        fun bind(item: HomeItem.NoticeBar) {
            tvNotice.text = item.text
            // 跑马灯需要选中态
            tvNotice.isSelected = true
        }
    }

    private inner class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val ivAppIcon: ImageView = view.findViewById(R.id.ivAppIcon)
        private val tvAppName: TextView = view.findViewById(R.id.tvAppName)

        init {
            view.setOnClickListener {
                // The position is read at click time because rows can shift after binding;
                // NO_POSITION means the holder is no longer tied to a row.
                val pos = bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                (items.getOrNull(pos) as? HomeItem.App)?.let { onAppClick(it.entry) }
            }
        }

        fun bind(entry: HomeAppEntry) {
            tvAppName.text = entry.name
            // 图标为空时 Glide 显示占位图
            Glide.with(ivAppIcon)
                .load(entry.iconUrl)
                .placeholder(R.drawable.bg_placeholder_icon)
                .into(ivAppIcon)
        }
    }

    private inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvFooterStatus: TextView = view.findViewById(R.id.tvFooterStatus)

        fun bind(state: LoadState) {
            // IDLE never reaches here because no footer exists then; END shows the end text.
            val textRes = when (state) {
                LoadState.LOADING -> R.string.home_footer_loading
                LoadState.ERROR -> R.string.home_footer_error
                else -> R.string.home_footer_end
            }
            tvFooterStatus.setText(textRes)
            // Holders are reused, so the listener is cleared in other states;
            // setOnClickListener(null) leaves the view clickable, hence the explicit isClickable =
            // false.
            if (state == LoadState.ERROR) {
                itemView.setOnClickListener { onLoadErrorRetry() }
            } else {
                itemView.setOnClickListener(null)
                itemView.isClickable = false
            }
        }
    }
}
