package com.garvalio.archive.ad1.support

/** Ad types with the code reported to the backend. */
enum class AdType(val code: Int) {
    BANNER(1),
    INTERSTITIAL(2),
    FEED(3),
    REWARDED(4),
    SPLASH(5),
    NONE(0),
}
