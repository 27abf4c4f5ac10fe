package com.elvania.iptv.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.elvania.iptv.data.model.ContentItem
import kotlinx.coroutines.flow.first

/**
 * Persiste el último canal en vivo abierto por el usuario.
 * Se guarda un único canal (no historial) — si el usuario abre otro, sobrescribe.
 */
class LastLiveChannelRepository(private val context: Context) {

    private val key = stringPreferencesKey("channel")

    suspend fun save(item: ContentItem) {
        context.lastLiveChannelDataStore.edit {
            it[key] = listOf(item.kind, item.id, item.name, item.posterUrl).joinToString("\u0001")
        }
    }

    suspend fun load(): ContentItem? {
        val raw = context.lastLiveChannelDataStore.data.first()[key] ?: return null
        val parts = raw.split("\u0001")
        // Any other part count gives null instead of a partially filled item.
        if (parts.size != 4) return null
        return ContentItem(
            parts[0],
            parts[1],
            parts[2],
            parts[3]
        )
    }

    suspend fun clear() {
        context.lastLiveChannelDataStore.edit { it.remove(key) }
    }
}

private val Context.lastLiveChannelDataStore: DataStore<Preferences> by preferencesDataStore(name = "last_live_channel")
