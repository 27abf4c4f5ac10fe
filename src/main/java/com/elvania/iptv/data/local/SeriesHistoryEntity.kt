/*
 * One series watch-history row per seriesId, ordered by watchedAt.
 */
package com.elvania.iptv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "series_history")
data class SeriesHistoryEntity(
    @PrimaryKey val seriesId: String,
    val name: String,
    val posterUrl: String,
    val watchedAt: Long
)
