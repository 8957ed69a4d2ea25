// Stand-in for the ad SDK (com.cssky.adadapter): see AdManager.
package com.cssky.adadapter.model

/**
 * What the SDK tells about one ad: its ids, type code and eCPM, as strings.
 */
data class AdEcpmInfo(
    var adUniqueId: String? = null,
    var adType: String? = null,
    var networkId: String? = null,
    var ecpm: String? = null,
    var placementId: String? = null,
    var requestId: String? = null,
)
