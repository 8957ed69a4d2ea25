/*
 * Reads and writes single values in one private SharedPreferences file, app_sp. The file is looked
 * up again from the given context on every call.
 */
package com.garvalio.archive.ad1.support

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key-value store (one SharedPreferences file).
 */
object SpUtil {
    private const val NAME = "app_sp"

    private fun sp(context: Context): SharedPreferences =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getString(context: Context, key: String, default: String? = null): String? =
        sp(context).getString(key, default)

    fun putString(context: Context, key: String, value: String?) {
        // apply writes to disk in the background, but a getString right after it already sees the
        // new value in memory.
        sp(context).edit().putString(key, value).apply()
    }

    fun putBoolean(context: Context, key: String, value: Boolean) {
        sp(context).edit().putBoolean(key, value).apply()
    }

    fun getInt(context: Context, key: String, default: Int): Int = sp(context).getInt(key, default)

    fun putInt(context: Context, key: String, value: Int) {
        sp(context).edit().putInt(key, value).apply()
    }
}
