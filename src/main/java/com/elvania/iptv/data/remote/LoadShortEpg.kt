/*
 * Fetches a short programme guide for one stream via XtreamClient's get_short_epg URL and
 * CatalogClient.get, then maps the epg_listings array into EpgProgram values; fetch and parsing
 * failures come back as CatalogResult.Error rather than being thrown.
 */
package com.elvania.iptv.data.remote

import com.elvania.iptv.data.model.EpgProgram
import com.elvania.iptv.data.model.LoginData
import org.json.JSONObject

suspend fun loadShortEpg(
    streamId: String,
    limit: Int = 8,
    login: LoginData
): CatalogResult<List<EpgProgram>> {
    return try {
        val extra = "stream_id=$streamId&limit=$limit"
        val url = XtreamClient.buildApiUrl(
            serverInput = login.server,
            username = login.username,
            password = login.password,
            action = "get_short_epg",
            extra = extra
        )

        // A null body is treated as a connection failure.
        val body = CatalogClient.get(url) ?: return CatalogResult.Error("No se pudo conectar al servidor.")
        val root = JSONObject(body)
        val listings = root.optJSONArray("epg_listings")

        // A missing or empty listings array still succeeds, with an empty list.
        if (listings == null || listings.length() == 0) {
            return CatalogResult.Success(emptyList())
        }

        // The limit is also enforced locally: with limit 8 and 12 listings returned, only the
        // first 8 are mapped.
        val took = minOf(listings.length(), limit)
        val programs = ArrayList<EpgProgram>()

        for (i in 0 until took) {
            val o = listings.getJSONObject(i)
            // Missing or non-numeric timestamps become epoch 0.
            programs.add(
                EpgProgram(
                    title = CatalogClient.decodeEpgText(o.optString("title")),
                    description = CatalogClient.decodeEpgText(o.optString("description")),
                    startEpoch = o.optString("start_timestamp").toLongOrNull() ?: 0L,
                    stopEpoch = o.optString("stop_timestamp").toLongOrNull() ?: 0L,
                    startText = CatalogClient.formatEpgTime(o.optString("start_timestamp")),
                    stopText = CatalogClient.formatEpgTime(o.optString("stop_timestamp")),
                    // the first listing is the one currently airing
                    isNow = i == 0
                )
            )
        }

        CatalogResult.Success(programs)
    } catch (e: Exception) {
        // Malformed JSON or non-object entries end up here; the class name replaces a null
        // message.
        CatalogResult.Error("No se pudo cargar la programación: ${e.message ?: e.javaClass.simpleName}")
    }
}
