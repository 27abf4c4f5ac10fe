package com.elvania.iptv.ui.browse

import androidx.media3.common.Tracks

/** Una pista de audio o subtítulo: [group] es su grupo de tracks, [trackIndex] el índice dentro
 *  de ese grupo y [language] el código de idioma (o `null`). */
internal class TrackOption(val group: Tracks.Group, val trackIndex: Int, val language: String?)
