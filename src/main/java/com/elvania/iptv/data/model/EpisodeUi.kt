/*
 * Immutable episode value with id, label and container extension; poster and plot default to empty
 * strings.
 */
package com.elvania.iptv.data.model

data class EpisodeUi(
    val id: String,
    val label: String,
    val containerExtension: String,
    val posterUrl: String = "",
    val plot: String = "",
)
