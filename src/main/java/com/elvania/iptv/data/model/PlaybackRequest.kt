/*
 * Pairs a url and title with an optional content id and a resume position defaulting to zero.
 */
package com.elvania.iptv.data.model

data class PlaybackRequest(
    val url: String,
    val title: String,
    val contentId: String = "",
    val resumePositionMs: Long = 0L,
)
