/*
 * Defines reserved category keys and the ordered list of sections.
 */
package com.elvania.iptv.data.model

const val CATEGORY_ALL = "__all__"
const val CATEGORY_RECENT = "__recent__"
const val CATEGORY_HISTORY = "__history__"

/**
 * Each section gives a kind, a title and two action strings; live and guide share the same
 * actions, while favorites and search leave both empty.
 */
val SECTIONS = listOf(
    Section("live", "Eventos Deportivos", "get_live_categories", "get_live_streams"),
    Section("guide", "TV en Vivo", "get_live_categories", "get_live_streams"),
    Section("movie", "Películas", "get_vod_categories", "get_vod_streams"),
    Section("series", "Series", "get_series_categories", "get_series"),
    Section("favorites", "Favoritos", "", ""),
    Section("search", "Buscador", "", "")
)
