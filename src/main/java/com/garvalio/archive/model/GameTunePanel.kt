package com.garvalio.archive.model

/** 游戏调优弹窗的数据：游戏名 + 若干选项分组 */
data class GameTunePanel(
    val gameName: String,
    val groups: List<GameTuneGroup>,
)

/** 一组调优选项，如「画质」下的「流畅 / 均衡 / 高清」 */
data class GameTuneGroup(
    val title: String,
    val options: List<String>,
)
