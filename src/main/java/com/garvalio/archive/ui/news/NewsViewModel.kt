/*
 * Pages tool/game/page into two streams: page 1 replaces the list through games, and later pages
 * are appended through appendGames. loadJob tracks the latest request. loadFirstPage, loadNextPage
 * and retry skip while it is active; refresh cancels it first. currentPage advances only on
 * success, and failedPage records the last failure, so loadNextPage and retry know which page to
 * fetch.
 */
package com.garvalio.archive.ui.news

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garvalio.archive.adapter.LoadState
import com.garvalio.archive.common.base.BaseViewModel
import com.garvalio.archive.data.api.ToolGameApiService
import com.garvalio.archive.data.api.config.RetrofitConfig
import com.garvalio.archive.data.model.remote.tool.ToolGameItem
import com.garvalio.archive.data.model.remote.tool.ToolGamePageRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 资讯页游戏列表：分页拉取 tool/game/page（每页 20 条，5 列网格）。
 */
class NewsViewModel : BaseViewModel() {

    private val apiService: ToolGameApiService by lazy {
        RetrofitConfig.createService(ToolGameApiService::class.java)
    }

    /** 整表数据：首次加载与刷新时为第 1 页。 */
    private val _games = MutableLiveData<List<ToolGameItem>>()
    val games: LiveData<List<ToolGameItem>> = _games

    /** 每次加载成功的下一页（追加到列表尾部）。 */
    private val _appendGames = MutableLiveData<List<ToolGameItem>>()
    val appendGames: LiveData<List<ToolGameItem>> = _appendGames

    private val _loadState = MutableLiveData(LoadState.IDLE)
    val loadState: LiveData<LoadState> = _loadState

    /** 加载失败的提示文案，展示后由页面调用 [clearError] 清空。 */
    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    /** 最后一次成功加载的页码，0 表示第 1 页尚未加载成功。 */
    private var currentPage = 0

    /** 最近一次失败的页码，供 [retry] 重试。 */
    private var failedPage = 1

    private var loadJob: Job? = null

    /**
     * True only while the most recently launched job runs; a finished or cancelled job reads
     * false.
     */
    private val isLoading: Boolean
        get() = loadJob?.isActive == true

    fun clearError() {
        _error.value = null
    }

    /** 首次加载第 1 页；加载中时忽略。 */
    fun loadFirstPage() {
        if (isLoading) return
        loadPage(1)
    }

    /** 加载下一页：加载中、已到末页或第 1 页尚未成功时忽略。 */
    fun loadNextPage() {
        // An ERROR state does not block this, so a scroll after a failure requests currentPage +
        // 1, the same page retry would request.
        if (isLoading || currentPage == 0 || _loadState.value == LoadState.END) return
        loadPage(currentPage + 1)
    }

    /** 刷新：取消进行中的请求，重新拉取第 1 页。 */
    fun refresh() {
        // Cancelling first keeps the old request from posting its results after the new page 1;
        // the cancelled job rethrows and writes nothing.
        loadJob?.cancel()
        loadPage(1)
    }

    /** 重试最近一次失败的页。 */
    fun retry() {
        if (isLoading) return
        loadPage(failedPage)
    }

    /**
     * Sets LOADING before the request runs and replaces loadJob, so isLoading follows this
     * request.
     */
    private fun loadPage(pageNum: Int) {
        _loadState.value = LoadState.LOADING
        loadJob = viewModelScope.launch {
            try {
                val response = apiService.toolGamePage(ToolGamePageRequest(pageNum, PAGE_SIZE))
                if (response.code != 200) {
                    onPageFailed(pageNum, response.message ?: "code=${response.code}")
                    return@launch
                }
                val records = response.data?.records.orEmpty()
                val hasMore = response.data?.hasMore == true
                // An empty page still posts: page 1 posts an empty list, and later pages post
                // nothing to append.
                if (pageNum == 1) _games.value = records else _appendGames.value = records
                // Set only on success; a refresh that succeeds resets it to 1, so paging restarts
                // at page 2.
                currentPage = pageNum
                _loadState.value = if (hasMore) LoadState.IDLE else LoadState.END
            } catch (e: CancellationException) {
                // refresh() cancelled this request; the new request owns the state.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "游戏列表第 $pageNum 页加载失败", e)
                onPageFailed(pageNum, e.message ?: e.javaClass.simpleName)
            }
        }
    }

    /**
     * currentPage is left as is, so after page 3 fails, both loadNextPage and retry request page 3
     * again.
     */
    private fun onPageFailed(pageNum: Int, message: String) {
        failedPage = pageNum
        _error.value = message
        _loadState.value = LoadState.ERROR
    }

    companion object {
        private const val TAG = "NewsViewModel"
        private const val PAGE_SIZE = 20
    }
}
