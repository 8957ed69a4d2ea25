/*
 * A callback taking a nullable Boolean that ignores the value and does nothing.
 */
package com.garvalio.archive.ui.main

private object BooleanNoOpHandler : (Boolean?) -> Unit {
    override fun invoke(success: Boolean?) = Unit
}
