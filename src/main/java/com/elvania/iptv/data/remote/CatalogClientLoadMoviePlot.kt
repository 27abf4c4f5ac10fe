/*
 * Makes the same get_vod_info request as loadMovieBackdrop but returns only the synopsis text.
 */
package com.elvania.iptv.data.remote

import com.elvania.iptv.data.model.LoginData
import org.json.JSONObject

// Carga la sinopsis (plot) de una película con get_vod_info; si falta, usa description.
internal fun loadMoviePlot(movieId: String, login: LoginData): CatalogResult<String> {
    return try {
        val url = XtreamClient.buildApiUrl(
            login.server, login.username, login.password, "get_vod_info", "vod_id=$movieId"
        )
        val body = CatalogClient.get(url) ?: return CatalogResult.Error("No se pudo conectar al servidor.")
        val info = JSONObject(body).optJSONObject("info")
        // The fallback chain ends in "", so a reply with neither field is still a Success.
        CatalogResult.Success(
            info?.optStringOrNull("plot") ?: info?.optStringOrNull("description") ?: ""
        )
    } catch (e: Exception) {
        CatalogResult.Error("No se pudo cargar la sinopsis: ${e.message ?: e.javaClass.simpleName}")
    }
}
