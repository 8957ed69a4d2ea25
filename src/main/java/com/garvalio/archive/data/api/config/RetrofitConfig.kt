package com.garvalio.archive.data.api.config

import com.garvalio.archive.R
import com.garvalio.archive.ad1.App
import com.garvalio.archive.ad1.support.SpUtil
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds the Retrofit services. Every request carries [CommonHeaders].
 */
object RetrofitConfig {

    /** SpUtil key that overrides the backend address of the string resource. */
    const val KEY_BASE_URL = "KEY_BASE_URL"

    /**
     * The backend address, read on every call: [SpUtil] first, then R.string.base_url, as
     * [App.channel] reads its value.
     */
    val baseUrl: String
        get() = SpUtil.getString(App.applicationContext, KEY_BASE_URL, null)
            ?.takeIf { it.isNotEmpty() } ?: App.applicationContext.getString(R.string.base_url)

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                // A service keeps the address it was built with; the host follows the setting.
                val target = baseUrl.toHttpUrl()
                val url = chain.request().url.newBuilder()
                    .scheme(target.scheme).host(target.host).port(target.port).build()
                chain.proceed(CommonHeaders.applyTo(chain.request().newBuilder().url(url)).build())
            }
            .build()
    }

    fun <T> createService(service: Class<T>): T =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(service)
}
