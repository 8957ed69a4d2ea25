/*
 * Drives the home list in two phases. loadHomeData fetches home/index and posts a full item list
 * to homeItems. loadNextPage then pages game/listByCategory with the saved category and posts only
 * new entries to appendItems. _isLoading gates both so that one request runs at a time. Each
 * request ends in finishLoading or onFailure, which set loadState to IDLE, END or ERROR. A non-200
 * body code or an exception becomes text in error, which the page clears with clearError.
 */
package com.garvalio.archive.ui.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garvalio.archive.adapter.HomeItem
import com.garvalio.archive.adapter.LoadState
import com.garvalio.archive.common.base.BaseResponse
import com.garvalio.archive.common.base.BaseViewModel
import com.garvalio.archive.data.api.GameApiService
import com.garvalio.archive.data.api.HomeApiService
import com.garvalio.archive.data.api.config.RetrofitConfig
import com.garvalio.archive.data.model.remote.classification.GameListByCategoryRequest
import com.garvalio.archive.data.model.remote.home.HomeAppEntry
import com.garvalio.archive.data.model.remote.home.HomeIndexRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 首页列表：第 1 页来自 home/index（公告 + 分类 + 首批条目），之后按分类 game/listByCategory 翻页。
 */
class MainViewModel : BaseViewModel() {

    companion object {
        private const val PAGE_SIZE = 10
        private const val CODE_OK = 200
    }

    /**
     * Services are created on first use. The client's interceptor still moves every call to
     * whatever host RetrofitConfig holds when the call is made.
     */
    private val homeApi: HomeApiService by lazy { RetrofitConfig.createService(HomeApiService::class.java) }
    private val gameApi: GameApiService by lazy { RetrofitConfig.createService(GameApiService::class.java) }

    private val _homeItems = MutableLiveData<List<HomeItem>>()
    /** 第 1 页的完整列表（公告行 + 应用行），替换适配器数据 */
    val homeItems: LiveData<List<HomeItem>> = _homeItems

    private val _appendItems = MutableLiveData<List<HomeAppEntry>>()
    /** 第 2 页起新到的条目，追加到列表末尾 */
    val appendItems: LiveData<List<HomeAppEntry>> = _appendItems

    private val _loadState = MutableLiveData(LoadState.IDLE)
    val loadState: LiveData<LoadState> = _loadState

    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    /** 首页返回的分类，翻页时使用 */
    private var categoryId: String? = null
    /**
     * Set from each successful answer and read by finishLoading to choose IDLE or END.
     */
    private var hasMore = false
    /** 下一次翻页的页码（第 1 页由 home/index 提供） */
    private var nextPageNum = 2

    fun clearError() {
        _error.value = null
    }

    /** 拉取首页第 1 页 */
    fun loadHomeData(packageName: String) {
        // A call made while any load is running is dropped, not queued.
        if (_isLoading.value == true) return
        startLoading()
        viewModelScope.launch {
            try {
                val response = homeApi.getHomeIndex(HomeIndexRequest(packageName = packageName))
                if (response.code != CODE_OK) {
                    onFailure(errorMessage(response))
                    return@launch
                }
                val data = response.data
                // The category, hasMore and page number are reset together, so a reload restarts
                // paging at page 2.
                categoryId = data?.categoryId
                hasMore = data?.hasMore == true
                nextPageNum = 2
                val items = ArrayList<HomeItem>()
                // A blank or missing notice adds no NoticeBar row. Even with no data, an empty
                // non-null list is posted, and that still enables paging.
                data?.notice?.takeIf { it.isNotBlank() }?.let { items.add(HomeItem.NoticeBar(it)) }
                data?.list.orEmpty().forEach { items.add(HomeItem.App(it)) }
                _homeItems.value = items
                finishLoading()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onFailure(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    /** 底部「加载失败，点击重试」：首页没拉到就重拉首页，否则重拉下一页 */
    fun retry(packageName: String) {
        // homeItems stays null until page 1 succeeds; that is how retry tells the two cases apart.
        if (_homeItems.value == null) loadHomeData(packageName) else loadNextPage()
    }

    /** 滚动接近底部时按分类拉取下一页 */
    fun loadNextPage() {
        if (_isLoading.value == true) return
        // Paging before page 1 has arrived would send a null categoryId.
        if (_homeItems.value == null) return
        // END is set only when a successful answer lacks hasMore. An ERROR state still allows
        // paging, which is what retry relies on.
        if (_loadState.value == LoadState.END) return
        // Captured before launch so the request and the later update use the same number. If page
        // 2 succeeds, nextPageNum becomes 3; if it fails, nextPageNum stays 2 for retry.
        val pageNum = nextPageNum
        startLoading()
        viewModelScope.launch {
            try {
                val response = gameApi.gameListByCategory(
                    GameListByCategoryRequest(categoryId = categoryId, pageNum = pageNum, pageSize = PAGE_SIZE)
                )
                if (response.code != CODE_OK) {
                    onFailure(errorMessage(response))
                    return@launch
                }
                val data = response.data
                hasMore = data?.hasMore == true
                nextPageNum = pageNum + 1
                val entries = data?.list.orEmpty()
                // An empty page posts nothing to appendItems, but loadState still moves on to IDLE
                // or END.
                if (entries.isNotEmpty()) _appendItems.value = entries
                finishLoading()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onFailure(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    private fun startLoading() {
        _isLoading.value = true
        _loadState.value = LoadState.LOADING
    }

    private fun finishLoading() {
        _isLoading.value = false
        // hasMore false and a missing data object both end paging.
        _loadState.value = if (hasMore) LoadState.IDLE else LoadState.END
    }

    private fun onFailure(message: String) {
        _isLoading.value = false
        _error.value = message
        _loadState.value = LoadState.ERROR
    }

    /**
     * A blank message falls back to the code: code 500 with message "" gives "code=500".
     */
    private fun errorMessage(response: BaseResponse<*>): String =
        response.message?.takeIf { it.isNotBlank() } ?: "code=${response.code}"
}
