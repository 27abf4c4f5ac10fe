/*
 * Snapshot of the saved audio and subtitle language choices.
 */
package com.elvania.iptv.data.repository

data class AudioSubtitlePrefs(
    val audioLanguage: String?,
    val subtitlesEnabled: Boolean,
    val subtitleLanguage: String?,
)
