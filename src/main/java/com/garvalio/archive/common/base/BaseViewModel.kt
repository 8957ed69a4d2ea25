/*
 * An open, empty ViewModel base that screen view models extend.
 */
package com.garvalio.archive.common.base

import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel()
