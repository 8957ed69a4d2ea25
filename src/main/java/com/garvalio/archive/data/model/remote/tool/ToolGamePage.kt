/*
 * Request and answer for one page of tool/game/page; NewsViewModel pages through it 20 at a time.
 */
package com.garvalio.archive.data.model.remote.tool

data class ToolGamePageRequest(
    val pageNum: Int,
    val pageSize: Int,
)

data class ToolGamePageData(
    val records: List<ToolGameItem>? = null,
    val total: Int = 0,
    val hasMore: Boolean = false,
)

data class ToolGameItem(
    val name: String = "",
    val gameUrl: String? = null,
    val iconUrl: String? = null,
)
