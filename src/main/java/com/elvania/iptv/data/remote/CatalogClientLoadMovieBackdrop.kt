/*
 * Fetches get_vod_info for one movie and maps fields of its "info" object into a
 * MovieBackdropInfo. Missing fields fall back to empty strings or zero, and any exception becomes
 * a CatalogResult.Error.
 */
package com.elvania.iptv.data.remote

import com.elvania.iptv.data.model.LoginData
import com.elvania.iptv.data.model.MovieBackdropInfo
import org.json.JSONObject

// Lee backdrop, duración, sinopsis, reparto, director y género de una película (get_vod_info).
internal fun loadMovieBackdrop(movieId: String, login: LoginData): CatalogResult<MovieBackdropInfo> {
    return try {
        val url = XtreamClient.buildApiUrl(
            login.server, login.username, login.password, "get_vod_info", "vod_id=$movieId"
        )
        val body = CatalogClient.get(url) ?: return CatalogResult.Error("No se pudo conectar al servidor.")
        // If "info" is absent, info is null and every field below takes its default.
        val info = JSONObject(body).optJSONObject("info")
        val base = XtreamClient.normalizeServerUrl(login.server)
        // Only the first backdrop_path entry is used, and org.json returns "" for an empty or
        // missing array slot.
        val backdrop = CatalogClient.normalizeImageUrl(info?.optJSONArray("backdrop_path")?.optString(0), base)
        // The duration is 0 when info or duration_secs is missing.
        val duraSeg = info?.optInt("duration_secs", 0) ?: 0
        // Integer division keeps whole minutes: 5430 seconds become 90.
        CatalogResult.Success(
            MovieBackdropInfo(
                backdrop,
                duraSeg / 60,
                info?.optStringOrNull("plot") ?: info?.optStringOrNull("description") ?: "",
                info?.optStringOrNull("cast") ?: info?.optStringOrNull("actors") ?: "",
                info?.optStringOrNull("director") ?: "",
                info?.optStringOrNull("genre") ?: ""
            )
        )
    } catch (e: Exception) {
        CatalogResult.Error("No se pudo cargar: ${e.message ?: e.javaClass.simpleName}")
    }
}
