/*
 * Holds one guide entry: title, description, start and stop as numbers and as text, and a current
 * flag.
 */
package com.elvania.iptv.data.model

data class EpgProgram(
    val title: String,
    val description: String,
    val startEpoch: Long,
    val stopEpoch: Long,
    val startText: String,
    val stopText: String,
    val isNow: Boolean,
)
