/*
 * Backs a game grid: one cell per ToolGameItem, then a footer row that exists whenever there are
 * items or loadState is not IDLE. A non-empty list therefore always ends in a footer, shown blank
 * while IDLE. isFooterPosition is public and is the same check that getItemViewType uses.
 * submitList replaces everything, appendList inserts before the footer, and setLoadState redraws,
 * inserts or removes the footer.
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
import com.garvalio.archive.data.model.remote.tool.ToolGameItem

/**
 * 资讯页游戏网格：图标 + 名称；列表尾部为占满整行的加载状态行。
 */
class NewsGameAdapter(
    private val onGameClick: (ToolGameItem) -> Unit,
    private val onRetry: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<ToolGameItem>()
    private var loadState = LoadState.IDLE

    /** 有条目或状态非 IDLE 时，尾部展示状态行。 */
    private fun hasFooter(): Boolean = items.isNotEmpty() || loadState != LoadState.IDLE

    fun isFooterPosition(position: Int): Boolean = hasFooter() && position == items.size

    /** 整表替换（首页加载 / 刷新）。 */
    fun submitList(list: List<ToolGameItem>) {
        items.clear()
        items.addAll(list)
        // notifyDataSetChanged also covers the footer appearing or vanishing together with the
        // items.
        notifyDataSetChanged()
    }

    /** 追加下一页，插在状态行之前。 */
    fun appendList(list: List<ToolGameItem>) {
        if (list.isEmpty()) return
        // Read before adding, because adding items can itself create the footer.
        val hadFooter = hasFooter()
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
        // The footer is new only when the list was empty and IDLE; example: 0 items plus 12
        // inserts rows 0 to 11, then a footer at 12.
        if (!hadFooter) notifyItemInserted(items.size)
    }

    fun setLoadState(state: LoadState) {
        if (state == loadState) return
        val hadFooter = hasFooter()
        loadState = state
        // With items present the footer exists in every state, so a change only redraws it; with
        // no items, IDLE removes it and other states insert it at 0.
        val footerPosition = items.size
        when {
            hadFooter && hasFooter() -> notifyItemChanged(footerPosition)
            hadFooter -> notifyItemRemoved(footerPosition)
            hasFooter() -> notifyItemInserted(footerPosition)
        }
    }

    override fun getItemCount(): Int = items.size + if (hasFooter()) 1 else 0

    override fun getItemViewType(position: Int): Int =
        if (isFooterPosition(position)) TYPE_FOOTER else TYPE_GAME

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_FOOTER) {
            FooterViewHolder(inflater.inflate(R.layout.item_list_footer, parent, false))
        } else {
            GameViewHolder(inflater.inflate(R.layout.item_news_game, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is GameViewHolder -> holder.bind(items[position])
            is FooterViewHolder -> holder.bind(loadState)
        }
    }

    private inner class GameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivGameIcon: ImageView = itemView.findViewById(R.id.ivGameIcon)
        private val tvGameName: TextView = itemView.findViewById(R.id.tvGameName)

        fun bind(item: ToolGameItem) {
            tvGameName.text = item.name
            Glide.with(ivGameIcon)
                .load(item.iconUrl)
                .placeholder(R.drawable.bg_placeholder_icon)
                .error(R.drawable.bg_placeholder_icon)
                .into(ivGameIcon)
            // Rebound with the current item on each bind, so a recycled cell never opens the
            // previous game.
            itemView.setOnClickListener { onGameClick(item) }
        }
    }

    private inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvFooterStatus: TextView = itemView.findViewById(R.id.tvFooterStatus)

        fun bind(state: LoadState) {
            tvFooterStatus.text = when (state) {
                LoadState.LOADING -> itemView.context.getString(R.string.news_footer_loading)
                LoadState.ERROR -> itemView.context.getString(R.string.news_footer_error)
                LoadState.END -> itemView.context.getString(R.string.news_footer_end)
                // Blank, because a footer shows in IDLE only when items exist.
                LoadState.IDLE -> ""
            }
            // 仅失败态可点击重试
            if (state == LoadState.ERROR) {
                // setOnClickListener(null) leaves the view clickable, hence the explicit
                // isClickable = false in the other states.
                itemView.setOnClickListener { onRetry() }
            } else {
                itemView.setOnClickListener(null)
                itemView.isClickable = false
            }
        }
    }

    companion object {
        private const val TYPE_GAME = 0
        private const val TYPE_FOOTER = 1
    }
}
