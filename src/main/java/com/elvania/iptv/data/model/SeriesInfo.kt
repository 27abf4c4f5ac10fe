package com.elvania.iptv.data.model

/**
 * Seasons in order, each season's episodes by season number, and the series plot.
 */
data class SeriesInfo(
    val seasons: List<SeasonUi> = emptyList(),
    val episodesBySeason: Map<String, List<EpisodeUi>> = emptyMap(),
    val plot: String = "",
    val backdropUrls: List<String> = emptyList(),
)
