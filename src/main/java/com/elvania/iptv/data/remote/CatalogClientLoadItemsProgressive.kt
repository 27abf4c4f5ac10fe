/*
 * Requests a section's item list (optionally filtered by category) and reads the JSON array in
 * streaming form instead of loading it whole. Each parsed item is added to one growing list, and
 * onFirstBatch is called exactly once with a copy of it, either as soon as firstBatchSize items
 * are kept or at the end if there are fewer. On success the full list is returned. Cancellation is
 * rethrown, and any other exception becomes a CatalogResult.Error.
 */
package com.elvania.iptv.data.remote

import android.util.JsonReader
import com.elvania.iptv.data.model.CATEGORY_ALL
import com.elvania.iptv.data.model.ContentItem
import com.elvania.iptv.data.model.LoginData
import com.elvania.iptv.data.model.Section
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Request

internal suspend fun CoroutineScope.loadItemsProgressive(
    categoryId: String,
    login: LoginData,
    section: Section,
    onFirstBatch: suspend (List<ContentItem>) -> Unit,
    firstBatchSize: Int
): CatalogResult<List<ContentItem>> {
    return try {
        // CATEGORY_ALL sends an empty parameter, so the request is not filtered by category.
        val categoryParam = if (categoryId == CATEGORY_ALL) "" else "category_id=$categoryId"
        val url = XtreamClient.buildApiUrl(
            login.server, login.username, login.password, section.listAction, categoryParam
        )
        val normalizedServer = XtreamClient.normalizeServerUrl(login.server)
        val request = Request.Builder().url(url).build()

        // execute() is OkHttp's blocking call, so it runs on whatever thread the caller is using.
        val response = CatalogClient.client.newCall(request).execute()
        if (!response.isSuccessful) {
            // The response is closed before the early return so its connection is released.
            response.close()
            return CatalogResult.Error("No se pudo conectar al servidor (código ${response.code}).")
        }
        val body = response.body ?: return CatalogResult.Error("No se pudo conectar al servidor.")
        val result = mutableListOf<ContentItem>()
        var firstSent = false

        // Lee el array JSON en streaming y entrega el primer lote en cuanto está completo
        body.charStream().use { charStream ->
            val reader = JsonReader(charStream)
            reader.beginArray()
            while (reader.hasNext()) {
                // Cancellation is checked between items, and the exception thrown here reaches the
                // rethrow below.
                currentCoroutineContext().ensureActive()
                val item = CatalogClient.parseContentItemFromReader(reader, section.key, normalizedServer)
                // Null items are dropped, so firstBatchSize counts only kept items.
                if (item != null) result.add(item)

                // With firstBatchSize 50, the callback fires after the 50th kept item, and
                // firstSent blocks any later call.
                if (!firstSent && result.size >= firstBatchSize) {
                    firstSent = true
                    // toList() hands over a snapshot that later additions to result do not change.
                    onFirstBatch(result.toList())
                }
            }
            reader.endArray()
        }
        // Fewer items than firstBatchSize, including an empty array, still trigger the single
        // callback at the end.
        if (!firstSent) {
            onFirstBatch(result.toList())
        }
        CatalogResult.Success(result)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // I/O and malformed-JSON errors end up here, and the class name stands in for a null
        // message.
        CatalogResult.Error("No se pudo cargar: ${e.message ?: e.javaClass.simpleName}")
    }
}
