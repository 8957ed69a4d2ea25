/*
 * Each trigger constant holds its lowercase text form in value.
 */
package com.garvalio.archive.data.model

enum class BehaviorTrigger(val value: String) {
    GAME_APP_START("game_app_start"),
}
