/*
 * Caches a per-section catalog in Room and keeps two small watch-history tables. Sync stamps every
 * category and item row with syncedAt. Rows are inserted in batches that replace matching keys,
 * then the matching deleteStale call removes any row in that section carrying a different stamp,
 * so only the latest batch survives. Readers get Flows ordered by sortOrder, which re-emit when
 * the tables change.
 */
package com.elvania.iptv.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CatalogDao {

    /**
     * REPLACE on the composite key (sectionKey, categoryId) makes a re-sync overwrite existing
     * rows rather than fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategories(categories: List<CategoryEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertItems(items: List<ItemEntity>)

    @Query("SELECT * FROM categories WHERE sectionKey = :sectionKey ORDER BY sortOrder ASC")
    fun observeCategories(sectionKey: String): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM items WHERE sectionKey = :sectionKey AND categoryId = :categoryId ORDER BY sortOrder ASC")
    fun observeItems(sectionKey: String, categoryId: String): Flow<List<ItemEntity>>

    /**
     * Matches a category by its name rather than its id. Any listed section's items qualify if
     * their categoryId belongs to a same-named category in any listed section.
     */
    @Query("SELECT * FROM items WHERE sectionKey IN (:sectionKeys) AND categoryId IN (SELECT categoryId FROM categories WHERE sectionKey IN (:sectionKeys) AND name = :categoryName) ORDER BY sortOrder ASC")
    fun observeItemsByCategoryName(sectionKeys: List<String>, categoryName: String): Flow<List<ItemEntity>>

    /**
     * Same rows as observeItems, in reverse sortOrder.
     */
    @Query("SELECT * FROM items WHERE sectionKey = :sectionKey AND categoryId = :categoryId ORDER BY sortOrder DESC")
    fun observeItemsOldestFirst(sectionKey: String, categoryId: String): Flow<List<ItemEntity>>

    /**
     * Substring match on name, capped at 40 rows. An empty query gives '%%' and matches every
     * name. `cast` is quoted because CAST is an SQL keyword.
     */
    @Query("SELECT itemId, sectionKey, categoryId, name, posterUrl, containerExtension, syncedAt, addedAt, sortOrder, plot, `cast`, director, genre, year, backdropUrl, durationMinutes FROM items WHERE sectionKey IN (:sectionKeys) AND name LIKE '%' || :query || '%' ORDER BY sortOrder ASC LIMIT 40")
    suspend fun searchItems(sectionKeys: List<String>, query: String): List<ItemEntity>

    /**
     * Orders by addedAt, not sortOrder, so the newest 40 come first.
     */
    @Query("SELECT * FROM items WHERE sectionKey = :sectionKey ORDER BY addedAt DESC LIMIT 40")
    fun observeRecentlyAdded(sectionKey: String): Flow<List<ItemEntity>>

    @Query("SELECT COUNT(*) FROM items WHERE sectionKey = :sectionKey")
    suspend fun countItems(sectionKey: String): Int

    /**
     * Pass the stamp of the batch just inserted. If called before that insert, the section's rows
     * are removed until the insert lands.
     */
    @Query("DELETE FROM items WHERE sectionKey = :sectionKey AND syncedAt != :syncedAt")
    suspend fun deleteStaleItems(sectionKey: String, syncedAt: Long)

    @Query("DELETE FROM categories WHERE sectionKey = :sectionKey AND syncedAt != :syncedAt")
    suspend fun deleteStaleCategories(sectionKey: String, syncedAt: Long)

    /**
     * Returns null when the item is not stored for that section.
     */
    @Query("SELECT categoryId FROM items WHERE sectionKey = :sectionKey AND itemId = :itemId LIMIT 1")
    suspend fun getCategoryIdForItem(sectionKey: String, itemId: String): String?

    // Movie History
    @Query("SELECT * FROM movie_history ORDER BY watchedAt DESC LIMIT 5")
    fun observeMovieHistory(): Flow<List<MovieHistoryEntity>>

    /**
     * Replacing on movieId means a rewatch updates watchedAt instead of adding a second row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMovieHistory(entry: MovieHistoryEntity)

    /**
     * Keeps the five newest rows, matching the observer's LIMIT 5. Call it after each upsert to
     * cap the table.
     */
    @Query("DELETE FROM movie_history WHERE movieId NOT IN (SELECT movieId FROM movie_history ORDER BY watchedAt DESC LIMIT 5)")
    suspend fun trimMovieHistory()

    // Series History
    @Query("SELECT * FROM series_history ORDER BY watchedAt DESC LIMIT 5")
    fun observeSeriesHistory(): Flow<List<SeriesHistoryEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSeriesHistory(entry: SeriesHistoryEntity)

    @Query("DELETE FROM series_history WHERE seriesId NOT IN (SELECT seriesId FROM series_history ORDER BY watchedAt DESC LIMIT 5)")
    suspend fun trimSeriesHistory()
}
