/*
 * Builds player-API and media stream URLs from user-typed server text and credentials, and checks
 * a login against that API. Every URL first goes through normalizeServerUrl, which adds a missing
 * scheme and strips trailing slashes so paths join cleanly. login runs the blocking OkHttp call on
 * the IO dispatcher through the shared client. It turns any failure, whether HTTP, JSON or
 * exception, into a LoginResult.Error with a Spanish message instead of throwing.
 */
package com.elvania.iptv.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

object XtreamClient {

    /**
     * One client serves every call, so the timeouts and the User-Agent interceptor apply
     * everywhere. The interceptor's header() replaces any User-Agent a request already carries.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .header("User-Agent", APP_USER_AGENT)
                .build()
            chain.proceed(request)
        }
        .build()

    fun normalizeServerUrl(server: String): String {
        var s = server.trim()
        if (s.isEmpty()) return s
        if (!s.lowercase().startsWith("http://") && !s.lowercase().startsWith("https://")) {
            s = "http://$s"
        }
        // A loop rather than a single check, so any number of trailing slashes is removed.
        while (s.endsWith("/")) s = s.dropLast(1)
        return s
    }

    /**
     * Form encoding, so "a b&c" becomes "a+b%26c". This keeps credentials from breaking the query
     * or path.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    fun buildApiUrl(
        serverInput: String,
        username: String,
        password: String,
        action: String = "",
        extra: String = ""
    ): String {
        val base = normalizeServerUrl(serverInput)
        var url = "$base/player_api.php?username=${encode(username)}&password=${encode(password)}"
        // action and extra are appended as given, without encoding.
        if (action.isNotEmpty()) url += "&action=$action"
        if (extra.isNotEmpty()) url += "&$extra"
        return url
    }

    fun buildMediaStreamUrl(
        serverUrl: String,
        username: String,
        password: String,
        sectionKey: String,
        itemId: String,
        extension: String
    ): String {
        val base = normalizeServerUrl(serverUrl)
        // Only username and password are encoded; sectionKey, itemId and extension go in
        // verbatim.
        return "$base/$sectionKey/${encode(username)}/${encode(password)}/$itemId.$extension"
    }

    suspend fun login(server: String, username: String, password: String): LoginResult =
        withContext(Dispatchers.IO) {
            try {
                val url = buildApiUrl(server, username, password)
                val response = client.newCall(Request.Builder().url(url).build()).execute()
                val body = response.body?.string()
                // A failed status or an empty body both end here, and the message reports the HTTP
                // code.
                if (!response.isSuccessful || body.isNullOrEmpty()) {
                    return@withContext LoginResult.Error(
                        "No se pudo conectar al servidor (código ${response.code})."
                    )
                }
                val json = JSONObject(body)
                val userInfo = json.optJSONObject("user_info")
                    ?: return@withContext LoginResult.Error("Respuesta inesperada del servidor.")
                val auth = userInfo.opt("auth")
                // The auth value may arrive as a JSON number or a string; only 1 or "1" counts as
                // authenticated.
                val ok = auth == 1 || auth == "1"
                if (!ok) return@withContext LoginResult.Error("Usuario o contraseña incorrectos.")
                // status stays null when the key is absent or JSON null, so such accounts pass.
                // Any other value, including "", must equal "Active" exactly, case included.
                val status = userInfo.optString("status", "").takeIf { userInfo.has("status") && !userInfo.isNull("status") }
                if (status != null && status != "Active") {
                    return@withContext LoginResult.Error("Cuenta con estado: $status")
                }
                LoginResult.Success(userInfo)
            } catch (e: Exception) {
                // Catches network, malformed-URL and JSON parse errors alike. It falls back to the
                // exception's class name when there is no message.
                LoginResult.Error("No se pudo conectar: revisa el servidor. (${e.message ?: e.javaClass.simpleName})")
            }
        }
}
