/*
 * Groups a hero item's optional backdrop URL, runtime in minutes and text details.
 */
package com.elvania.iptv.ui.browse

data class ResolvedHeroInfo(
    val backdropUrl: String?,
    val durationMinutes: Int,
    val plot: String,
    val cast: String,
    val director: String,
    val genre: String
)
