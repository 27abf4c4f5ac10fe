/*
 * Category row keyed by section plus category id, stamped by its sync.
 */
package com.elvania.iptv.data.local

import androidx.room.Entity

@Entity(tableName = "categories", primaryKeys = ["sectionKey", "categoryId"])
data class CategoryEntity(
    val sectionKey: String,
    val categoryId: String,
    val name: String,
    val syncedAt: Long,
    val sortOrder: Int
)
