package com.elvania.iptv.data.remote

import com.elvania.iptv.data.model.AppUpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Última versión publicada en el panel. */
object AppUpdateClient {

    /** Null when the panel has no version or cannot be read. */
    suspend fun checkLatestVersion(): AppUpdateInfo? = withContext(Dispatchers.IO) {
        val body = panelGet("/api/app/latest") ?: return@withContext null
        try {
            val json = JSONObject(body)
            AppUpdateInfo(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                apkUrl = json.getString("apkUrl"),
                changelog = json.optString("changelog", ""),
            )
        } catch (e: Exception) {
            null
        }
    }
}
