package com.elvania.iptv.data.model

/**
 * seasonNumber is the season's key in the server's episode map, as text.
 */
data class SeasonUi(val seasonNumber: String, val name: String, val episodeCount: Int)
