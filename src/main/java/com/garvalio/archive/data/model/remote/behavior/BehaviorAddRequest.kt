/*
 * SplashViewModel.behaviorAdd fills all nine fields positionally, so reordering these fields
 * changes which argument each field gets.
 */
package com.garvalio.archive.data.model.remote.behavior

data class BehaviorAddRequest(
    val opType: String,
    val opFrom: String,
    val opTriggerMethod: String,
    val opCurrentPageName: String,
    val opCurrentPageType: String,
    val opCurrentPageDesc: String,
    val opPageName: String,
    val opPageType: String,
    val opPageDesc: String,
)
