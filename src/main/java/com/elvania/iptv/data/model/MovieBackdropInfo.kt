/*
 * Holds a backdrop string and an integer minute duration; plot, cast, director and genre default
 * to empty.
 */
package com.elvania.iptv.data.model

data class MovieBackdropInfo(
    val backdropUrl: String,
    val durationMinutes: Int,
    val plot: String = "",
    val cast: String = "",
    val director: String = "",
    val genre: String = "",
)
