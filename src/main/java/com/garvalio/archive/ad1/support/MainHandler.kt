package com.garvalio.archive.ad1.support

import android.os.Handler
import android.os.Looper

/** Handler of the main looper shared by the ad layer. */
val mainHandler = Handler(Looper.getMainLooper())
