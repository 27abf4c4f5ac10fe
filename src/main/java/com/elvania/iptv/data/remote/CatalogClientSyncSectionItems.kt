/*
 * Streams a section's full item list straight from the HTTP response. Each item is reported with
 * its descriptive fields to a callback, once for every category the item belongs to. It uses
 * CatalogClient's shared OkHttp client and JsonReader helpers, so field parsing and poster choice
 * match the catalog loaders. Unlike CatalogClient.get, it reads the body through charStream
 * without first building a String. It also checks for coroutine cancellation between items.
 */
package com.elvania.iptv.data.remote

import android.util.JsonReader
import com.elvania.iptv.data.model.LoginData
import com.elvania.iptv.data.model.Section
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Request

/**
 * execute and the parsing run on the caller's current dispatcher; there is no switch here. Request
 * failures and malformed JSON propagate to the caller. A non-success status or a missing body
 * returns without calling onItem.
 */
internal suspend fun CoroutineScope.syncSectionItems(
    login: LoginData,
    section: Section,
    serverBase: String,
    onItem: suspend (
        contentId: String,
        categoryId: String,
        title: String,
        icon: String?,
        containerExtension: String?,
        sortDate: Long,
        position: Int,
        plot: String?,
        cast: String?,
        director: String?,
        genre: String?,
        releaseDate: String?,
        backdropPath: String?,
        episodeRunTimeMinutes: Int
    ) -> Unit
) {
    val actionUrl = XtreamClient.buildApiUrl(
        login.server,
        login.username,
        login.password,
        section.listAction
    )
    val request = Request.Builder().url(actionUrl).build()

    val response = CatalogClient.client.newCall(request).execute()
    // The early return skips the use block below, so the response has to be closed here.
    if (!response.isSuccessful) {
        response.close()
        return
    }
    val body = response.body ?: return
    var position = 0
    // use closes the character stream, and with it the response body, even when parsing throws or
    // the coroutine is cancelled.
    body.charStream().use { stream ->
        val reader = JsonReader(stream)
        reader.beginArray()
        while (reader.hasNext()) {
            // Checked once per array element, so a cancelled coroutine stops before the next item
            // with a CancellationException.
            currentCoroutineContext().ensureActive()
            // Every field is reset for each element, so values never carry over from the previous
            // object.
            var streamId = ""
            var seriesId = ""
            var categoryId = ""
            var categoryIds = emptyList<String>()
            var title = ""
            var streamIcon: String? = null
            var cover: String? = null
            var coverBig: String? = null
            var movieImage: String? = null
            var containerExtension = ""
            var plot = ""
            var cast = ""
            var director = ""
            var genre = ""
            var releaseDate = ""
            var backdropPath: List<String> = emptyList()
            var episodeRunTimeMinutes = ""
            var added = ""
            var lastModified = ""
            reader.beginObject()
            while (reader.hasNext()) {
                // The year field feeds releaseDate. When category_ids is present it is read in
                // addition to the single category_id.
                when (reader.nextName()) {
                    "stream_id" -> streamId = CatalogClient.nextFlexibleString(reader)
                    "series_id" -> seriesId = CatalogClient.nextFlexibleString(reader)
                    "category_id" -> categoryId = CatalogClient.nextFlexibleString(reader)
                    "category_ids" -> categoryIds = CatalogClient.readFlexibleStringArray(reader)
                    "name" -> title = CatalogClient.nextFlexibleString(reader)
                    "stream_icon" -> streamIcon = CatalogClient.nextFlexibleString(reader)
                    "cover" -> cover = CatalogClient.nextFlexibleString(reader)
                    "cover_big" -> coverBig = CatalogClient.nextFlexibleString(reader)
                    "movie_image" -> movieImage = CatalogClient.nextFlexibleString(reader)
                    "container_extension" -> containerExtension = CatalogClient.nextFlexibleString(reader)
                    "plot" -> plot = CatalogClient.nextFlexibleString(reader)
                    "cast" -> cast = CatalogClient.nextFlexibleString(reader)
                    "director" -> director = CatalogClient.nextFlexibleString(reader)
                    "genre" -> genre = CatalogClient.nextFlexibleString(reader)
                    "year" -> releaseDate = CatalogClient.nextFlexibleString(reader)
                    "backdrop_path" -> backdropPath = CatalogClient.readFlexibleStringArray(reader)
                    "episode_run_time" -> episodeRunTimeMinutes = CatalogClient.nextFlexibleString(reader)
                    "added" -> added = CatalogClient.nextFlexibleString(reader)
                    "last_modified" -> lastModified = CatalogClient.nextFlexibleString(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            // Uses the same poster priority as CatalogClient.parseContentItemFromReader.
            val rawIcon = when (section.key) {
                "live", "guide" -> streamIcon
                "movie" -> CatalogClient.firstNonEmpty(streamIcon, coverBig, cover, movieImage)
                "series" -> CatalogClient.firstNonEmpty(cover, coverBig, streamIcon, movieImage)
                else -> null
            }
            val baseContentId = if (section.key == "series") seriesId else streamId
            // Series sort by last_modified, falling back to added, and other sections use added.
            // Missing or non-integer values become 0; for example, last_modified "" with added
            // "1700" gives 1700.
            val sortDate = if (section.key == "series") {
                lastModified.toLongOrNull() ?: added.toLongOrNull() ?: 0L
            } else {
                added.toLongOrNull() ?: 0L
            }
            // Entries without an id are skipped, but position still advances below. That keeps
            // each position equal to the element's index in the response array.
            if (baseContentId.isNotBlank()) {
                val normalizedBackdrop = CatalogClient.normalizeImageUrl(backdropPath.firstOrNull(), serverBase)
                // A runtime such as "45" becomes 45, and a non-numeric one such as "45 min"
                // becomes 0.
                val normalizedRuntime = episodeRunTimeMinutes.toIntOrNull() ?: 0
                // onItem is called once per category. category_ids ["3","7"] gives two calls with
                // the same content id and position. An empty or absent category_ids falls back to
                // the single category_id, which may be an empty string.
                categoryIds.ifEmpty { listOf(categoryId) }.forEach { itemCategoryId ->
                    onItem(
                        baseContentId,
                        itemCategoryId,
                        title,
                        CatalogClient.normalizeImageUrl(rawIcon, serverBase),
                        containerExtension,
                        sortDate,
                        position,
                        plot,
                        cast,
                        director,
                        genre,
                        releaseDate,
                        normalizedBackdrop,
                        normalizedRuntime
                    )
                }
            }
            position++
        }
        reader.endArray()
    }
}
