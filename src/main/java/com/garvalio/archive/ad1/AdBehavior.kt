package com.garvalio.archive.ad1

/** Ad events reported to the backend as adBehavior. */
enum class AdBehavior(val code: Int) {
    AD_REQUEST(1),
    AD_SHOW(2),
    AD_CLICK(3),
    AD_CLOSE(4),
    AD_SKIP(5),
    AD_LOAD_FAIL(6),
}
