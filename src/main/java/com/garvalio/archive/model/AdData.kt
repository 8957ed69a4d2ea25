package com.garvalio.archive.model

/**
 * Pre-ad page data sent as system/getAllConfiguration's advertisement.
 */
data class AdData(
    val statusType: Int? = null,
    val numberOfAds: Int? = null,
    val imageJson: List<String>? = null,
    val progressImageJson: List<String>? = null,
    val imageAdCountJson: List<Int>? = null,
    val titleOfAds: String? = null,
    val isMinor: String? = null,
    val buttonCooldown: Long? = null,
    val floatingTrafficDownloadUrl: String? = null,
    val floatingTrafficIcon: String? = null,
    val adultPromptText: String? = null,
)
