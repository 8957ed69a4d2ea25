package com.garvalio.archive.data.model.remote.home

data class HomeIndexRequest(
    val packageName: String = "",
    val pageNum: Int = 1,
    val pageSize: Int = 10,
)

/**
 * home/index: the notice bar text, the category that further pages come from, and the first entries.
 */
data class HomeIndexData(
    val notice: String? = null,
    val categoryId: String? = null,
    val list: List<HomeAppEntry>? = null,
    val hasMore: Boolean = false,
)

data class HomeAppEntry(
    val name: String = "",
    val iconUrl: String? = null,
    val script: String? = null,
)
