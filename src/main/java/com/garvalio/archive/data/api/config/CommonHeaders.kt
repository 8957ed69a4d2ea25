/*
 * Adds the shared headers to an OkHttp request builder: session token, channel and app identity,
 * device identifiers, the ad config id and fixed version values. Each value is read when applyTo
 * runs, so a token or system config stored later appears on the next request.
 */
package com.garvalio.archive.data.api.config

import android.os.Build
import android.provider.Settings
import com.garvalio.archive.R
import com.garvalio.archive.ad.AdDeviceId
import com.garvalio.archive.ad1.App
import com.garvalio.archive.ad1.support.AppDataManager
import com.garvalio.archive.ad1.support.SpUtil
import com.garvalio.archive.common.DeviceIDManager
import okhttp3.Request
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

object CommonHeaders {

    @Throws(UnsupportedEncodingException::class)
    fun applyTo(builder: Request.Builder): Request.Builder {
        val context = App.applicationContext
        val token = SpUtil.getString(context, "TOKEN")
        // The token header is sent only once a non-empty token is stored.
        if (!token.isNullOrEmpty()) builder.addHeader("satoken", token)
        val androidId = readAndroidId()
        builder.addHeader("Content-Type", "application/json;charset=UTF-8")
        builder.addHeader("subChannelId", App.subChannelId)
        // OkHttp rejects non-ASCII header values, so a non-Latin app name must be URL-encoded
        // here.
        builder.addHeader("appName", URLEncoder.encode(context.getString(R.string.app_name), "UTF-8"))
        builder.addHeader("channel", App.channel)
        // The same ANDROID_ID value is sent as both imei and deviceId.
        builder.addHeader("imei", androidId)
        builder.addHeader("oaid", AdDeviceId.oaid ?: "")
        builder.addHeader("umid", "")
        builder.addHeader("boxid", DeviceIDManager.boxId ?: "")
        builder.addHeader("product_id", context.getString(R.string.product_id))
        
        // 动态获取AD配置id
        val id = AppDataManager.systemInfoData?.ad?.id ?: "0"
        // Falls back to "0" while the system config or its ad section is not loaded.
        builder.addHeader("adId", id)
        
        builder.addHeader("appPackageName", App.packageName)
        builder.addHeader("deviceId", androidId)
        builder.addHeader("deviceBrand", Build.MANUFACTURER)
        builder.addHeader("deviceModel", Build.MODEL)
        // Version headers are fixed literals and do not follow the installed build.
        builder.addHeader("versionCode", "1")
        builder.addHeader("versionName", "1.0.0")
        return builder
    }

    private fun readAndroidId(): String {
        val androidId = Settings.Secure.getString(
            App.applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        // Settings may return null, which becomes an empty header value.
        return androidId ?: ""
    }

}
