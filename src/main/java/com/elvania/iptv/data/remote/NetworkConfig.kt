package com.elvania.iptv.data.remote

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Compile-time constant, inlined at each use site.
 */
const val APP_USER_AGENT = "dyxplayer.android"

/**
 * The panel's base address (activation, updates, banners): the system property iptv.panel.url if
 * set, else panel.url in the panel.properties setting shipped beside these classes.
 */
internal val panelUrl: String
    get() = (System.getProperty("iptv.panel.url") ?: java.util.Properties().apply {
        ActivationClient::class.java.getResourceAsStream("panel.properties")?.use { load(it) }
    }.getProperty("panel.url", "")).trimEnd('/')

/** Shared client for the panel's requests, with the app's User-Agent. */
internal val panelHttpClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .addInterceptor { chain ->
        chain.proceed(chain.request().newBuilder().header("User-Agent", APP_USER_AGENT).build())
    }
    .build()

/** GETs a panel path; the body, or null when the panel fails or cannot be reached. */
internal fun panelGet(path: String): String? = try {
    panelHttpClient.newCall(Request.Builder().url(panelUrl + path).build()).execute().use { response ->
        if (response.isSuccessful) response.body?.string() else null
    }
} catch (e: Exception) {
    null
}
