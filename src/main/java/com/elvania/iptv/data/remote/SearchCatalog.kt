/*
 * Streams each section's list through a JsonReader so items are parsed and matched one at a time
 * instead of loading whole lists.
 */
package com.elvania.iptv.data.remote

import android.util.JsonReader
import com.elvania.iptv.data.model.ContentItem
import com.elvania.iptv.data.model.LoginData
import com.elvania.iptv.data.model.Section
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive
import okhttp3.Request

/**
 * Búsqueda global. Consulta secuencialmente cada sección en streaming
 * y entrega los aciertos a medida que llegan.
 */
suspend fun searchCatalog(
    query: String,
    login: LoginData,
    sections: List<Section>,
    onMatch: suspend (ContentItem) -> Unit
): CatalogResult<Unit> {
    return try {
        val needle = query.trim().lowercase()
        // A blank query returns success without making any request.
        if (needle.isEmpty()) return CatalogResult.Success(Unit)

        val serverRoot = XtreamClient.normalizeServerUrl(login.server)
        for (section in sections) {
            // Cancellation is checked per section and per item.
            coroutineContext.ensureActive()
            val url = XtreamClient.buildApiUrl(
                serverInput = login.server,
                username = login.username,
                password = login.password,
                action = section.listAction
            )
            val request = Request.Builder().url(url).build()
            // Network errors and non-2xx responses skip only that section; the failed response is
            // closed to free its connection.
            val response = try {
                CatalogClient.client.newCall(request).execute()
            } catch (_: Exception) {
                continue // si una sección falla, seguimos con las demás
            }
            if (!response.isSuccessful) {
                response.close()
                continue
            }
            val body = response.body ?: continue
            // Closing the stream also closes the response. A non-array body or mid-stream parse
            // error ends the whole search with an Error.
            body.charStream().use { stream ->
                val reader = JsonReader(stream)
                reader.beginArray()
                while (reader.hasNext()) {
                    coroutineContext.ensureActive()
                    val item = CatalogClient.parseContentItemFromReader(reader, section.key, serverRoot)
                    // Matching is a case-insensitive substring test: query "  Matrix " becomes
                    // "matrix" and matches "The Matrix Reloaded"; null items are skipped.
                    if (item != null && item.name.lowercase().contains(needle)) onMatch(item)
                }
                reader.endArray()
            }
        }
        CatalogResult.Success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        CatalogResult.Error("No se pudo buscar: ${e.message ?: e.javaClass.simpleName}")
    }
}
