package com.elvania.iptv.ui.browse

import java.util.Locale
import kotlin.text.Regex

/**
 * 15 minutes.
 */
private const val BANNER_REFRESH_INTERVAL_MS = 900000L
/**
 * 2 hours.
 */
private const val SYNC_INTERVAL_MS = 7200000L

/**
 * "  Copa   Final " becomes "copa final".
 */
internal fun normalizeTitle(name: String): String =
    name.trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")
