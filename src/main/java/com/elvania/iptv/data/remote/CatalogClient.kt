/*
 * Fetches categories, item lists, short EPG listings and series or movie details from the server's
 * API, and turns the JSON into the app's model types. Every loader builds its URL from the login's
 * server and credentials. It then downloads the whole body through get on the shared OkHttp
 * client, on the IO dispatcher. The body is parsed with org.json or, for large lists, with a
 * streaming JsonReader. The streaming paths share parseContentItemFromReader, which relies on
 * nextFlexibleString, firstNonEmpty and normalizeImageUrl to cope with nulls, numbers sent as
 * values and relative image paths. The CatalogResult loaders catch exceptions and return
 * CatalogResult.Error, while syncSectionItems has no catch and lets them reach the caller.
 */
package com.elvania.iptv.data.remote

import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken

import com.elvania.iptv.data.model.CATEGORY_ALL
import com.elvania.iptv.data.model.Category
import com.elvania.iptv.data.model.ContentItem
import com.elvania.iptv.data.model.EpgProgram
import com.elvania.iptv.data.model.LoginData
import com.elvania.iptv.data.model.MovieBackdropInfo
import com.elvania.iptv.data.model.Section
import com.elvania.iptv.data.model.SeriesInfo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Category names are compared against this prefix case-insensitively. In the live section only
 * names with the prefix are kept, and in the guide section those names are dropped.
 */
private const val SPORTS_CATEGORY_PREFIX = "Dyx-"

/**
 * Returns null when the key is absent or holds JSON null. Otherwise getString returns the value,
 * coercing numbers to text.
 */
@Throws(JSONException::class)
internal fun JSONObject.optStringOrNull(key: String): String? {
    if (!has(key) || isNull(key)) return null
    return getString(key)
}

/** Categorías e items desde la API Xtream. */
object CatalogClient {

    /**
     * Used by every request in this object and by the top-level syncSectionItems. The interceptor
     * sets APP_USER_AGENT on each outgoing request, replacing any User-Agent already present. The
     * timeouts are 15 s to connect and 20 s per read.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(
            Interceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("User-Agent", APP_USER_AGENT).build())
            },
        )
        .build()

    /** Devuelve el cuerpo de la respuesta, o null si la petición no fue exitosa. */
    internal fun get(url: String): String? =
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return null
            // The body is read inside use, so the response is closed afterwards. Network errors
            // and timeouts are not caught here; execute throws them as IOException into the
            // caller's try block.
            response.body?.string()
        }

    /** Las categorías de eventos llevan el prefijo Dyx-. */
    private fun isSportsCategoryName(name: String): Boolean =
        name.uppercase(Locale.ROOT).startsWith(SPORTS_CATEGORY_PREFIX.uppercase(Locale.ROOT))

    /**
     * Removes the prefix case-insensitively and trims what remains, so "DYX- Liga" becomes "Liga".
     * Names without the prefix are returned unchanged.
     */
    private fun stripSportsPrefix(name: String): String =
        if (name.length >= SPORTS_CATEGORY_PREFIX.length &&
            name.uppercase(Locale.ROOT).startsWith(SPORTS_CATEGORY_PREFIX.uppercase(Locale.ROOT))
        ) {
            name.substring(SPORTS_CATEGORY_PREFIX.length).trim()
        } else {
            name
        }

    suspend fun loadCategories(
        login: LoginData,
        section: Section,
    ): CatalogResult<List<Category>> = withContext(Dispatchers.IO) {
        try {
            val url = XtreamClient.buildApiUrl(login.server, login.username, login.password, section.catAction)
            // A non-success HTTP status gives the connection message here. Exceptions, including
            // network failures thrown by get, are reported by the catch below with their message.
            val body = get(url) ?: return@withContext CatalogResult.Error("No se pudo conectar al servidor.")
            val arr = JSONArray(body)
            // Key live shows only prefixed categories, with the prefix stripped. Key guide shows
            // only the unprefixed ones, and any other key keeps every category unchanged.
            val isEventos = section.key == "live"
            val isLive = section.key == "live" || section.key == "guide"
            val list = mutableListOf<Category>()
            if (!isLive) list.add(Category(id = CATEGORY_ALL, name = "Todos"))
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // optString returns an empty string for a missing field, so entries are still
                // added with a blank id or name.
                val id = o.optString("category_id")
                val name = o.optString("category_name")
                when {
                    isEventos -> {
                        if (!isSportsCategoryName(name)) continue
                        list.add(Category(id = id, name = stripSportsPrefix(name)))
                    }
                    section.key == "guide" -> {
                        if (isSportsCategoryName(name)) continue
                        list.add(Category(id = id, name = name))
                    }
                    else -> list.add(Category(id = id, name = name))
                }
            }
            CatalogResult.Success(list)
        } catch (e: Exception) {
            CatalogResult.Error("No se pudo cargar: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Downloads one category's items, or the whole section when categoryId is CATEGORY_ALL, and
     * parses the full array in memory with org.json.
     */
    suspend fun loadItems(
        login: LoginData,
        section: Section,
        categoryId: String,
    ): CatalogResult<List<ContentItem>> = withContext(Dispatchers.IO) {
        try {
            // An empty extra leaves the URL without a category filter. A categoryId of 12 adds
            // category_id=12.
            val extra = if (categoryId == CATEGORY_ALL) "" else "category_id=$categoryId"
            val url = XtreamClient.buildApiUrl(login.server, login.username, login.password, section.listAction, extra)
            val body = get(url) ?: return@withContext CatalogResult.Error("No se pudo conectar al servidor.")
            val arr = JSONArray(body)
            // base is used to turn relative poster paths into absolute URLs.
            val base = XtreamClient.normalizeServerUrl(login.server)
            val list = mutableListOf<ContentItem>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val name = o.optString("name")
                // The poster field chosen depends on the section. Live and guide use only
                // stream_icon. Movies prefer stream_icon, then cover_big, cover and movie_image,
                // while series try cover first. Unknown sections get no poster.
                val logoRaw = when (section.key) {
                    "live", "guide" -> o.optStringOrNull("stream_icon")
                    "movie" ->
                        firstNonEmpty(
                            o.optStringOrNull("stream_icon"),
                            o.optStringOrNull("cover_big"),
                            o.optStringOrNull("cover"),
                            o.optStringOrNull("movie_image"),
                        )
                    "series" ->
                        firstNonEmpty(
                            o.optStringOrNull("cover"),
                            o.optStringOrNull("cover_big"),
                            o.optStringOrNull("stream_icon"),
                            o.optStringOrNull("movie_image"),
                        )
                    else -> null
                }
                // Series are identified by series_id and every other section by stream_id.
                val sourceId = when (section.key) {
                    "series" -> o.optString("series_id")
                    else -> o.optString("stream_id")
                }
                // A missing or null container_extension becomes an empty string.
                val ext = o.optStringOrNull("container_extension").orEmpty()
                list.add(
                    ContentItem(
                        kind = section.key,
                        id = sourceId,
                        name = name,
                        posterUrl = normalizeImageUrl(logoRaw, base),
                        containerExtension = ext,
                    ),
                )
            }
            CatalogResult.Success(list)
        } catch (e: Exception) {
            CatalogResult.Error("No se pudo cargar: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** Lee los items en streaming y entrega el primer lote en cuanto está disponible. */
    suspend fun loadItemsProgressive(
        login: LoginData,
        section: Section,
        categoryId: String,
        firstBatchSize: Int = 15,
        onFirstBatch: suspend (List<ContentItem>) -> Unit,
    ): CatalogResult<List<ContentItem>> = withContext(Dispatchers.IO) {
        try {
            val extra = if (categoryId == CATEGORY_ALL) "" else "category_id=$categoryId"
            val url = XtreamClient.buildApiUrl(login.server, login.username, login.password, section.listAction, extra)
            val body = get(url) ?: return@withContext CatalogResult.Error("No se pudo conectar al servidor.")
            val base = XtreamClient.normalizeServerUrl(login.server)
            val list = mutableListOf<ContentItem>()
            var firstBatchSent = false
            // The JsonReader parses one object at a time instead of building a JSONArray, but the
            // body string is already fully in memory.
            JsonReader(body.reader()).use { reader ->
                reader.beginArray()
                while (reader.hasNext()) {
                    parseContentItemFromReader(reader, section.key, base)?.let { list.add(it) }
                    // onFirstBatch fires only once, as soon as firstBatchSize items have been
                    // parsed. With the default of 15 it receives items 1 to 15 while parsing
                    // continues. toList passes a snapshot, so later additions do not change what
                    // the callback holds.
                    if (!firstBatchSent && list.size >= firstBatchSize) {
                        firstBatchSent = true
                        onFirstBatch(list.toList())
                    }
                }
                reader.endArray()
            }
            // A list shorter than firstBatchSize, including an empty one, still triggers the
            // callback once at the end with everything parsed.
            if (!firstBatchSent) onFirstBatch(list.toList())
            // The result holds every item, including those already sent in the first batch.
            CatalogResult.Success(list)
        } catch (e: Exception) {
            CatalogResult.Error("No se pudo cargar: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Asks the server for limit programs for one stream. A missing epg_listings array gives an
     * empty success rather than an error.
     */
    suspend fun loadShortEpg(login: LoginData, streamId: String, limit: Int = 5): CatalogResult<List<EpgProgram>> =
        withContext(Dispatchers.IO) {
            try {
                val url = XtreamClient.buildApiUrl(
                    login.server,
                    login.username,
                    login.password,
                    "get_short_epg",
                    "stream_id=$streamId&limit=$limit",
                )
                val body = get(url) ?: return@withContext CatalogResult.Error("No se pudo conectar al servidor.")
                val listings = JSONObject(body).optJSONArray("epg_listings") ?: JSONArray()
                val list = mutableListOf<EpgProgram>()
                for (i in 0 until listings.length()) {
                    val o = listings.getJSONObject(i)
                    list.add(
                        EpgProgram(
                            title = decodeEpgText(o.optString("title")),
                            description = decodeEpgText(o.optString("description")),
                            startEpoch = o.optString("start_timestamp").toLongOrNull() ?: 0L,
                            stopEpoch = o.optString("stop_timestamp").toLongOrNull() ?: 0L,
                            startText = formatEpgTime(o.optString("start_timestamp")),
                            stopText = formatEpgTime(o.optString("stop_timestamp")),
                            isNow = false,
                        ),
                    )
                }
                CatalogResult.Success(list)
            } catch (e: Exception) {
                CatalogResult.Error("No se pudo cargar: ${e.message ?: e.javaClass.simpleName}")
            }
        }

    /**
     * Titles and descriptions arrive as Base64 and are decoded as UTF-8. Blank input, or text that
     * is not valid Base64, gives an empty string.
     */
    internal fun decodeEpgText(b64: String): String {
        if (b64.isBlank()) return ""
        return try {
            String(Base64.decode(b64, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Multiplies the Unix seconds by 1000 for Date and formats the result as 24-hour HH:mm in the
     * device's default time zone. For example, 3600 gives the local time one hour after the epoch.
     * Non-numeric input gives an empty string.
     */
    internal fun formatEpgTime(unixSecondsStr: String): String {
        val t = unixSecondsStr.toLongOrNull() ?: return ""
        return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(t * 1000))
    }

    /**
     * Streams the response and keeps only info.plot and info.backdrop_path. Every other value,
     * top-level or inside info, is skipped without being built.
     */
    suspend fun loadSeriesInfo(login: LoginData, seriesId: String): CatalogResult<SeriesInfo> =
        withContext(Dispatchers.IO) {
            try {
                val url = XtreamClient.buildApiUrl(
                    login.server,
                    login.username,
                    login.password,
                    "get_series_info",
                    "series_id=$seriesId",
                )
                val body = get(url) ?: return@withContext CatalogResult.Error("No se pudo conectar al servidor.")
                val base = XtreamClient.normalizeServerUrl(login.server)
                var plot = ""
                var backdrops = emptyList<String>()
                JsonReader(body.reader()).use { reader ->
                    reader.beginObject()
                    while (reader.hasNext()) {
                        // nextName is consumed first, so peek checks the value belonging to that
                        // name. Only an info value that is an object is entered; an info that is
                        // null, a string or an array is skipped like any other field.
                        if (reader.nextName() == "info" && reader.peek() == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject()
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "plot" -> plot = nextFlexibleString(reader)
                                    "backdrop_path" -> backdrops = readFlexibleStringArray(reader)
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                        } else {
                            reader.skipValue()
                        }
                    }
                    reader.endObject()
                }
                CatalogResult.Success(
                    SeriesInfo(
                        plot = plot,
                        backdropUrls = backdrops.map { normalizeImageUrl(it, base) },
                    ),
                )
            } catch (e: Exception) {
                CatalogResult.Error("No se pudo cargar: ${e.message ?: e.javaClass.simpleName}")
            }
        }

    /**
     * Parses the whole body with org.json. A missing info object or plot gives an empty string
     * rather than an error.
     */
    suspend fun loadMoviePlot(login: LoginData, movieId: String): CatalogResult<String> =
        withContext(Dispatchers.IO) {
            try {
                val url = XtreamClient.buildApiUrl(
                    login.server,
                    login.username,
                    login.password,
                    "get_vod_info",
                    "vod_id=$movieId",
                )
                val body = get(url) ?: return@withContext CatalogResult.Error("No se pudo conectar al servidor.")
                val plot = JSONObject(body).optJSONObject("info")?.optString("plot").orEmpty()
                CatalogResult.Success(plot)
            } catch (e: Exception) {
                CatalogResult.Error("No se pudo cargar: ${e.message ?: e.javaClass.simpleName}")
            }
        }

    /**
     * Uses the same info walk as loadSeriesInfo but keeps only the first backdrop_path entry. No
     * backdrop gives an empty URL, and durationMinutes is always 0 here.
     */
    suspend fun loadMovieBackdrop(login: LoginData, movieId: String): CatalogResult<MovieBackdropInfo> =
        withContext(Dispatchers.IO) {
            try {
                val url = XtreamClient.buildApiUrl(
                    login.server,
                    login.username,
                    login.password,
                    "get_vod_info",
                    "vod_id=$movieId",
                )
                val body = get(url) ?: return@withContext CatalogResult.Error("No se pudo conectar al servidor.")
                val base = XtreamClient.normalizeServerUrl(login.server)
                var backdrops = emptyList<String>()
                JsonReader(body.reader()).use { reader ->
                    reader.beginObject()
                    while (reader.hasNext()) {
                        if (reader.nextName() == "info" && reader.peek() == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject()
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "backdrop_path" -> backdrops = readFlexibleStringArray(reader)
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                        } else {
                            reader.skipValue()
                        }
                    }
                    reader.endObject()
                }
                CatalogResult.Success(
                    MovieBackdropInfo(backdropUrl = normalizeImageUrl(backdrops.firstOrNull(), base), durationMinutes = 0),
                )
            } catch (e: Exception) {
                CatalogResult.Error("No se pudo cargar: ${e.message ?: e.javaClass.simpleName}")
            }
        }

    /**
     * Searches each section in turn by downloading its full unfiltered list and streaming through
     * it. onMatch is called for every item whose name contains the trimmed query, ignoring case.
     * Matches are delivered as they are found, before later sections are fetched.
     */
    suspend fun searchCatalog(
        login: LoginData,
        sections: List<Section>,
        query: String,
        onMatch: suspend (ContentItem) -> Unit,
    ): CatalogResult<Unit> = withContext(Dispatchers.IO) {
        try {
            val needle = query.trim()
            // A blank query returns success without making any request.
            if (needle.isEmpty()) return@withContext CatalogResult.Success(Unit)
            val base = XtreamClient.normalizeServerUrl(login.server)
            for (section in sections) {
                val url = XtreamClient.buildApiUrl(login.server, login.username, login.password, section.listAction)
                // A section whose request gets a non-success status is skipped silently, so
                // success does not mean every section was searched.
                val body = get(url) ?: continue
                JsonReader(body.reader()).use { reader ->
                    reader.beginArray()
                    while (reader.hasNext()) {
                        val item = parseContentItemFromReader(reader, section.key, base) ?: continue
                        if (item.name.contains(needle, ignoreCase = true)) onMatch(item)
                    }
                    reader.endArray()
                }
            }
            CatalogResult.Success(Unit)
        } catch (e: Exception) {
            CatalogResult.Error("No se pudo cargar: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Streams the section's full list and passes each item to onItem as fourteen positional
     * values. These are kind, id, name, poster URL, extension, one timestamp shared by the whole
     * call, the item's index, six empty strings and a zero. There is no catch, and a non-success
     * status returns without calling onItem.
     */
    suspend fun syncSectionItems(
        login: LoginData,
        section: Section,
        serverBase: String,
        onItem: suspend (
            String, String, String, String, String, Long, Int,
            String, String, String, String, String, String, Int,
        ) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            val url = XtreamClient.buildApiUrl(login.server, login.username, login.password, section.listAction)
            val body = get(url) ?: return@withContext
            val now = System.currentTimeMillis()
            // position counts parsed items from 0, giving each callback its order within the
            // response.
            var position = 0
            JsonReader(body.reader()).use { reader ->
                reader.beginArray()
                while (reader.hasNext()) {
                    // Poster paths are resolved against the serverBase the caller passes in, not
                    // against login.server.
                    val item = parseContentItemFromReader(reader, section.key, serverBase) ?: continue
                    onItem(
                        item.kind,
                        item.id,
                        item.name,
                        item.posterUrl,
                        item.containerExtension,
                        now,
                        position,
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        0,
                    )
                    position++
                }
                reader.endArray()
            }
        }
    }

    /**
     * Consumes exactly one JSON object, leaving the reader at the next array element. Fields may
     * come in any order, and unknown ones are skipped. Missing fields stay empty or null, and a
     * ContentItem is still built when the id or name is blank.
     */
    internal fun parseContentItemFromReader(
        reader: JsonReader,
        sectionKey: String,
        serverBase: String,
    ): ContentItem? {
        var sourceId = ""
        var seriesSourceId = ""
        var name = ""
        var cover: String? = null
        var coverBig: String? = null
        var streamIcon: String? = null
        var movieImage: String? = null
        var ext = ""

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "stream_id" -> sourceId = nextFlexibleString(reader)
                "series_id" -> seriesSourceId = nextFlexibleString(reader)
                "name" -> name = nextFlexibleString(reader)
                "cover" -> cover = nextFlexibleString(reader)
                "cover_big" -> coverBig = nextFlexibleString(reader)
                "stream_icon" -> streamIcon = nextFlexibleString(reader)
                "movie_image" -> movieImage = nextFlexibleString(reader)
                "container_extension" -> ext = nextFlexibleString(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        // Uses the same poster priority as loadItems, so both parse paths give the same posterUrl
        // for the same entry.
        val logoRaw = when (sectionKey) {
            "series" -> firstNonEmpty(cover, coverBig, streamIcon, movieImage)
            "live", "guide" -> streamIcon
            "movie" -> firstNonEmpty(streamIcon, coverBig, cover, movieImage)
            else -> null
        }

        // A series entry without series_id gets an empty id even when stream_id is present.
        val id = if (sectionKey == "series") seriesSourceId else sourceId

        return ContentItem(
            kind = sectionKey,
            id = id,
            name = name,
            posterUrl = normalizeImageUrl(logoRaw, serverBase),
            containerExtension = ext,
        )
    }

    /**
     * Returns the first value that is not null, not blank and not the exact text "null". For
     * example, (null, "  ", "null", "a.png") gives "a.png", and if no value qualifies the result
     * is null.
     */
    internal fun firstNonEmpty(vararg values: String?): String? =
        values.firstOrNull { !it.isNullOrBlank() && it != "null" }

    /**
     * Blank input, null, or "null" in any letter case gives an empty string. A leading // gets
     * "http:" prepended, and a rooted /img/a.png becomes serverBase followed by /img/a.png. http
     * and https URLs pass through unchanged. A bare img/a.png gets a slash between serverBase and
     * the path.
     */
    internal fun normalizeImageUrl(raw: String?, serverBase: String): String {
        // Trimming first keeps surrounding whitespace out of both the checks and the final URL.
        val t = raw?.trim().orEmpty()
        if (t.isEmpty() || t.equals("null", true)) return ""
        return when {
            t.startsWith("//") -> "http:$t"
            t.startsWith("/") -> "$serverBase$t"
            t.startsWith("http://", true) -> t
            t.startsWith("https://", true) -> t
            else -> "$serverBase/$t"
        }
    }

    /**
     * Reads the next value as text, whatever its JSON type. JSON null becomes an empty string, and
     * numbers come back in their string form from nextString. An object, array or boolean makes
     * nextString throw; that value is then skipped and gives an empty string. In each of these
     * cases exactly one value is consumed, which keeps the caller's name/value loop aligned.
     */
    internal fun nextFlexibleString(reader: JsonReader): String {
        return try {
            when (reader.peek()) {
                JsonToken.NULL -> {
                    reader.nextNull()
                    ""
                }
                else -> reader.nextString()
            }
        } catch (_: Exception) {
            reader.skipValue()
            ""
        }
    }

    /**
     * Each element goes through nextFlexibleString, and blank results are dropped, so ["a", null,
     * ""] gives ["a"]. A null or any non-array value, including a single string, gives an empty
     * list, and so does any exception.
     */
    internal fun readFlexibleStringArray(reader: JsonReader): List<String> = try {
        when (reader.peek()) {
            JsonToken.BEGIN_ARRAY -> {
                val items = mutableListOf<String>()
                reader.beginArray()
                while (reader.hasNext()) {
                    items.add(nextFlexibleString(reader))
                }
                reader.endArray()
                items.filter { it.isNotBlank() }
            }
            JsonToken.NULL -> {
                reader.nextNull()
                emptyList()
            }
            else -> {
                reader.skipValue()
                emptyList()
            }
        }
    } catch (_: Exception) {
        emptyList()
    }
}
