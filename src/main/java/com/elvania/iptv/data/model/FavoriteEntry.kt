/*
 * Holds content id, kind, item id, name and poster text; the container extension defaults to
 * empty.
 */
package com.elvania.iptv.data.model

data class FavoriteEntry(
    val contentId: String,
    val kind: String,
    val itemId: String,
    val name: String,
    val posterUrl: String,
    val containerExtension: String = "",
)
