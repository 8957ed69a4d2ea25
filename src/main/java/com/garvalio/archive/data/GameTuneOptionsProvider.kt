/*
 * Supplies a fixed tuning panel for any game name, with three constant option groups.
 */
package com.garvalio.archive.data

import com.garvalio.archive.model.GameTuneGroup
import com.garvalio.archive.model.GameTunePanel

/**
 * 本地占位的调优选项：后端脚本为空或解析不出分组时使用。
 */
object GameTuneOptionsProvider {

    /**
     * Only gameName varies between calls; the titles and options are the same every time.
     */
    fun resolve(gameName: String): GameTunePanel = GameTunePanel(
        gameName = gameName,
        groups = listOf(
            GameTuneGroup("画质", listOf("流畅", "均衡", "高清")),
            GameTuneGroup("帧率", listOf("30帧", "60帧", "90帧")),
            GameTuneGroup("网络优化", listOf("智能加速", "稳定优先")),
        )
    )
}
