/*
 * Stores the whole favorites list as one JSON array string under a single key in the "favorites"
 * DataStore. saveAll serializes every FavoriteEntry and replaces the stored string, and loadAll
 * parses it back in the same order. Nothing is merged, so callers must pass the complete list to
 * saveAll; an entry left out of that list is dropped.
 */
package com.elvania.iptv.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.elvania.iptv.data.model.FavoriteEntry
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persiste la lista global de favoritos como un único JSONArray en DataStore.
 */
class FavoritesRepository(private val context: Context) {

    private val entriesKey = stringPreferencesKey("entries_json")

    suspend fun loadAll(): List<FavoriteEntry> {
        // If nothing has been saved yet, the result is an empty list.
        val json = context.favoritesDataStore.data.first()[entriesKey] ?: return emptyList()
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { index ->
                val obj = array.getJSONObject(index)
                // contentId, kind, itemId and name are read with getString, so a missing one
                // throws. posterUrl and containerExtension fall back to an empty string.
                FavoriteEntry(
                    contentId = obj.getString("contentId"),
                    kind = obj.getString("kind"),
                    itemId = obj.getString("itemId"),
                    name = obj.getString("name"),
                    posterUrl = obj.optString("posterUrl", ""),
                    containerExtension = obj.optString("containerExtension", "")
                )
            }
        } catch (e: Exception) {
            // Any parse or missing-field error discards every entry, not just the broken one.
            emptyList()
        }
    }

    suspend fun saveAll(entries: List<FavoriteEntry>) {
        val array = JSONArray()
        for (entry in entries) {
            array.put(JSONObject().apply {
                put("contentId", entry.contentId)
                put("kind", entry.kind)
                put("itemId", entry.itemId)
                put("name", entry.name)
                put("posterUrl", entry.posterUrl)
                put("containerExtension", entry.containerExtension)
            })
        }
        // Overwrites the previous array in one edit.
        context.favoritesDataStore.edit { it[entriesKey] = array.toString() }
    }
}

private val Context.favoritesDataStore by preferencesDataStore(name = "favorites")
