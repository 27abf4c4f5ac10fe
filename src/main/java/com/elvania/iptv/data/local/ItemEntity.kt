/*
 * Cached catalog item keyed by section plus item id. The detail fields default to empty or zero,
 * so rows can be built without them.
 */
package com.elvania.iptv.data.local

import androidx.room.Entity

@Entity(tableName = "items", primaryKeys = ["sectionKey", "itemId"])
data class ItemEntity(
    val sectionKey: String,
    val itemId: String,
    val categoryId: String,
    val name: String,
    val posterUrl: String,
    val containerExtension: String,
    val syncedAt: Long,
    val addedAt: Long,
    val sortOrder: Int,
    val plot: String = "",
    val cast: String = "",
    val director: String = "",
    val genre: String = "",
    val year: String = "",
    val backdropUrl: String = "",
    val durationMinutes: Int = 0
)
