// Stand-in for the pre-ad page module (com.cssky.splash): the data the page is built from.
package com.cssky.splash.data

/**
 * What the pre-ad page shows: how many ads unlock the app, the images, the title and the button
 * cooldown. The defaults are what the page falls back to when it has nothing else.
 */
data class SplashAdData(
    val numberOfAds: Int = 3,
    val imgUrls: List<String>? = null,
    val imgUrls2: List<String>? = null,
    val imageAdCount: List<Int>? = null,
    val txt: String? = null,
    val skipMinorGate: Boolean = false,
    val buttonCooldownMs: Long = 500L,
    val floatingTrafficUrl: String? = null,
    val floatingTrafficIcon: String? = null,
    val adultPromptText: String? = null,
)
