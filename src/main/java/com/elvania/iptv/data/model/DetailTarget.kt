/*
 * Bundles an item's display fields with a separate contentId and a canFavorite flag; the extra
 * metadata defaults to empty or zero.
 */
package com.elvania.iptv.data.model

data class DetailTarget(
    val kind: String,
    val id: String,
    val contentId: String,
    val title: String,
    val posterUrl: String,
    val plot: String,
    val containerExtension: String,
    val canFavorite: Boolean,
    val cast: String = "",
    val director: String = "",
    val genre: String = "",
    val year: String = "",
    val backdropUrl: String = "",
    val durationMinutes: Int = 0
)
