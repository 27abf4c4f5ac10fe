package com.elvania.iptv.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.elvania.iptv.data.local.CatalogDao
import com.elvania.iptv.data.local.CatalogDatabase
import com.elvania.iptv.data.local.CategoryEntity
import com.elvania.iptv.data.local.ItemEntity
import com.elvania.iptv.data.model.CATEGORY_ALL
import com.elvania.iptv.data.model.LoginData
import com.elvania.iptv.data.model.Section
import com.elvania.iptv.data.remote.CatalogClient
import com.elvania.iptv.data.remote.CatalogResult
import com.elvania.iptv.data.remote.XtreamClient
import com.elvania.iptv.data.remote.syncSectionItems
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** Copia el catálogo del servidor Xtream en Room; las pantallas leen solo de Room. */
class CatalogSyncRepository(private val context: Context) {

    val dao: CatalogDao = CatalogDatabase.getInstance(context).catalogDao()

    private val lastSyncKey = longPreferencesKey("last_sync_at")

    /**
     * Stores each section's categories and items under one syncedAt stamp, then drops the rows of
     * that section that the stamp did not touch. A section whose categories cannot be loaded, or
     * whose item list fails, keeps what it had.
     */
    suspend fun sync(login: LoginData, sections: List<Section>) = withContext(Dispatchers.IO) {
        val syncedAt = System.currentTimeMillis()
        val serverBase = XtreamClient.normalizeServerUrl(login.server)
        var anySynced = false
        for (section in sections) {
            val categories = CatalogClient.loadCategories(login, section)
            if (categories !is CatalogResult.Success) continue
            try {
                dao.insertCategories(
                    categories.data.filter { it.id != CATEGORY_ALL }.mapIndexed { index, category ->
                        CategoryEntity(section.key, category.id, category.name, syncedAt, index)
                    },
                )
                val batch = mutableListOf<ItemEntity>()
                syncSectionItems(login, section, serverBase) { contentId, categoryId, title, icon, extension,
                                                             sortDate, position, plot, cast, director, genre,
                                                             releaseDate, backdrop, runtime ->
                    // Negated, so the live lists, read in descending order, keep the provider's order.
                    batch += ItemEntity(
                        section.key, contentId, categoryId, title, icon.orEmpty(), extension.orEmpty(),
                        syncedAt, sortDate, -position, plot.orEmpty(), cast.orEmpty(), director.orEmpty(),
                        genre.orEmpty(), releaseDate.orEmpty(), backdrop.orEmpty(), runtime,
                    )
                    if (batch.size >= 500) {
                        dao.insertItems(batch.toList())
                        batch.clear()
                    }
                }
                dao.insertItems(batch)
                dao.deleteStaleItems(section.key, syncedAt)
                dao.deleteStaleCategories(section.key, syncedAt)
                anySynced = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Parse errors leave this section as it was; the others still sync.
            }
        }
        if (anySynced) context.syncDataStore.edit { it[lastSyncKey] = syncedAt }
    }

    suspend fun hasAnyData(sections: List<Section>): Boolean =
        sections.any { dao.countItems(it.key) > 0 }

    /** 0 when no sync has finished yet. */
    suspend fun getLastSyncTime(): Long = context.syncDataStore.data.first()[lastSyncKey] ?: 0L
}

/**
 * Top-level delegate, so one DataStore backs the "catalog_sync" file.
 */
internal val Context.syncDataStore: DataStore<Preferences> by preferencesDataStore(name = "catalog_sync")
