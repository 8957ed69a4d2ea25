/*
 * Sends one ad record per call in viewModelScope. Any Exception from AdRepository is logged and
 * turned into false, so a failed send still reaches the callback as false. The repository is
 * created lazily on the first send.
 */
package com.garvalio.archive.ad1.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cssky.adadapter.model.AdEcpmInfo
import com.garvalio.archive.data.repository.AdRepository
import kotlinx.coroutines.launch

/**
 * Sends ad records for the whole app (held by App.adsViewModel).
 */
class AdsViewModel : ViewModel() {

    private val adRepository by lazy { AdRepository() }

    fun syncAdRecord(
        info: AdEcpmInfo,
        groupId: String,
        adBehavior: Int,
        num: Int,
        isPreAd: Boolean,
        triggerPoint: String,
        callback: ((Boolean) -> Unit)?,
    ) {
        viewModelScope.launch {
            val ok = try {
                adRepository.syncAdRecord(info, groupId, adBehavior, num, isPreAd, triggerPoint)
            } catch (e: Exception) {
                LogUtil.e(TAG, "syncAdRecord 失败：behavior=$adBehavior trigger=$triggerPoint ${e.message}")
                false
            }
            // The callback runs on viewModelScope's main dispatcher and gets true only when the
            // repository call returned true.
            callback?.invoke(ok)
        }
    }

    private companion object {
        const val TAG = "AdsViewModel"
    }
}
