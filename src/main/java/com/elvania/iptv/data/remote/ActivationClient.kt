package com.elvania.iptv.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder

/** Activación del dispositivo por código contra el panel. */
object ActivationClient {

    sealed class StatusResult {
        data class Activated(val server: String, val username: String, val password: String) : StatusResult()
        /** Not (or no longer) activated. */
        object Pending : StatusResult()
        /** The panel could not be reached or answered badly. */
        object Error : StatusResult()
    }

    /** Registers the code with the panel; false when the panel does not accept it. */
    suspend fun register(code: String, deviceName: String, deviceType: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val form = FormBody.Builder()
                    .add("code", code)
                    .add("device_name", deviceName)
                    .add("device_type", deviceType)
                    .build()
                val request = Request.Builder().url("$panelUrl/api/device/register").post(form).build()
                panelHttpClient.newCall(request).execute().use { it.isSuccessful }
            } catch (e: Exception) {
                false
            }
        }

    suspend fun checkStatus(code: String): StatusResult = withContext(Dispatchers.IO) {
        val body = panelGet("/api/device/status?code=${URLEncoder.encode(code, "UTF-8")}")
            ?: return@withContext StatusResult.Error
        try {
            val json = JSONObject(body)
            if (json.optString("status") == "active") {
                StatusResult.Activated(json.getString("server"), json.getString("username"), json.getString("password"))
            } else {
                StatusResult.Pending
            }
        } catch (e: Exception) {
            StatusResult.Error
        }
    }
}
