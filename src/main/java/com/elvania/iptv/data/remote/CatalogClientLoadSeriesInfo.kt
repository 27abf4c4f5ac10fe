/*
 * Fetches get_series_info and builds per-season episode lists from the "episodes" object, which is
 * keyed by season. It then attaches display names from the "seasons" array and orders the seasons
 * numerically. The series plot comes from the same reply, so no second request is needed. Any
 * exception, including a non-object episode entry, becomes a CatalogResult.Error.
 */
package com.elvania.iptv.data.remote

import com.elvania.iptv.data.model.EpisodeUi
import com.elvania.iptv.data.model.LoginData
import com.elvania.iptv.data.model.SeasonUi
import com.elvania.iptv.data.model.SeriesInfo
import org.json.JSONObject

// Carga temporadas y episodios de una serie, y saca el plot sin otra llamada.
internal fun loadSeriesInfo(seriesId: String, login: LoginData): CatalogResult<SeriesInfo> {
    return try {
        val url = XtreamClient.buildApiUrl(
            login.server, login.username, login.password, "get_series_info", "series_id=$seriesId"
        )
        val body = CatalogClient.get(url) ?: return CatalogResult.Error("No se pudo conectar al servidor.")
        val root = JSONObject(body)
        val base = XtreamClient.normalizeServerUrl(login.server)

        val episodesObj = root.optJSONObject("episodes")
        val episodesBySeason = linkedMapOf<String, List<EpisodeUi>>()
        val counts = linkedMapOf<String, Int>()
        if (episodesObj != null) {
            val keys = episodesObj.keys()
            while (keys.hasNext()) {
                val season = keys.next()
                // A season key whose value is not an array is skipped, so that season is left out
                // of the result.
                val list = episodesObj.optJSONArray(season) ?: continue
                val eps = mutableListOf<EpisodeUi>()
                for (i in 0 until list.length()) {
                    val ep = list.getJSONObject(i)
                    val epId = ep.optString("id")
                    val title = ep.optStringOrNull("title") ?: ""
                    // The episode's own season field wins; otherwise the key is used, so key "2"
                    // gives 2, and a non-numeric key gives 0.
                    val seasonNum = ep.optInt("season", season.toIntOrNull() ?: 0)
                    val epNum = ep.optInt("episode_num", 0)
                    val ext = ep.optStringOrNull("container_extension") ?: ""
                    // Season 1, episode 3, title "Pilot" gives "S1E3 - Pilot".
                    val displayName = "S${seasonNum}E${epNum} - $title"
                    val info = ep.optJSONObject("info")
                    val cover = CatalogClient.normalizeImageUrl(info?.optStringOrNull("movie_image"), base)
                    val plot = info?.optStringOrNull("plot") ?: ""
                    eps += EpisodeUi(epId, displayName, ext, cover, plot)
                }
                episodesBySeason[season] = eps
                counts[season] = eps.size
            }
        }

        val seasonsArr = root.optJSONArray("seasons")
        val seasonNames = linkedMapOf<String, String>()
        if (seasonsArr != null) {
            for (i in 0 until seasonsArr.length()) {
                val s = seasonsArr.getJSONObject(i)
                // Names are matched by exact string, so "01" here does not match an episodes key
                // "1", and that season gets the default name.
                val number = s.optString("season_number")
                seasonNames[number] = s.optStringOrNull("name") ?: "Temporada $number"
            }
        }

        // Only seasons that have episodes are listed, and non-numeric keys sort as 0.
        val sortedSeasons = episodesBySeason.keys.sortedBy { it.toIntOrNull() ?: 0 }
        val seasons = sortedSeasons.map { number ->
            SeasonUi(number, seasonNames[number] ?: "Temporada $number", counts[number] ?: 0)
        }

        val infoObj = root.optJSONObject("info")
        // Like the movie loaders, this falls back from plot to description to "".
        val plot = infoObj?.optStringOrNull("plot") ?: infoObj?.optStringOrNull("description") ?: ""
        CatalogResult.Success(SeriesInfo(seasons, episodesBySeason, plot))
    } catch (e: Exception) {
        CatalogResult.Error("No se pudo cargar la serie: ${e.message ?: e.javaClass.simpleName}")
    }
}
