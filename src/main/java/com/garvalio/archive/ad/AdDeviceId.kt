package com.garvalio.archive.ad

import com.cssky.adadapter.AdManager

/** Device ids that the ad SDK provides. */
object AdDeviceId {
    /** The oaid, or null while the SDK has none. */
    val oaid: String? get() = AdManager.getOaid()
}
