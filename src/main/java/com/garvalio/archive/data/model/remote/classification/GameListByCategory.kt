/*
 * Request and answer for one page of a category's entries, paged by pageNum and pageSize.
 */
package com.garvalio.archive.data.model.remote.classification

import com.garvalio.archive.data.model.remote.home.HomeAppEntry

data class GameListByCategoryRequest(
    val categoryId: String?,
    val pageNum: Int,
    val pageSize: Int,
)

/**
 * When hasMore is false, MainViewModel marks the list as ended.
 */
data class GameListByCategoryData(
    val list: List<HomeAppEntry>? = null,
    val hasMore: Boolean = false,
)
