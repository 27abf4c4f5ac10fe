/*
 * Carries one catalogue entry by kind, id, name and poster; every other field defaults to empty or
 * zero.
 */
package com.elvania.iptv.data.model

data class ContentItem(
    val kind: String,
    val id: String,
    val name: String,
    val posterUrl: String,
    val containerExtension: String = "",
    val plot: String = "",
    val cast: String = "",
    val director: String = "",
    val genre: String = "",
    val year: String = "",
    val backdropUrl: String = "",
    val durationMinutes: Int = 0
)
