/*
 * One movie watch-history row per movieId, ordered by watchedAt.
 */
package com.elvania.iptv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "movie_history")
data class MovieHistoryEntity(
    @PrimaryKey val movieId: String,
    val name: String,
    val posterUrl: String,
    val containerExtension: String,
    val watchedAt: Long
)
