/*
 * Keeps playback position and duration per content id in a single string preference of a local
 * DataStore. save decodes, updates and rewrites the whole map inside one edit, and loadAll decodes
 * the same text. Entries are joined by ';' and their fields by '|'.
 */
package com.elvania.iptv.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.elvania.iptv.data.model.ProgressEntry
import kotlinx.coroutines.flow.first

private val Context.progressDataStore: DataStore<Preferences> by preferencesDataStore(name = "playback_progress")

/** Progreso de reproduccion por contenido; LOCAL al dispositivo. */
class PlaybackProgressRepository(private val context: Context) {

    private val key = stringPreferencesKey("entries")

    suspend fun loadAll(): Map<String, ProgressEntry> =
        parse(context.progressDataStore.data.first()[key].orEmpty())

    suspend fun save(contentId: String, positionMs: Long, durationMs: Long) {
        // Blank ids and zero or negative durations are ignored.
        if (contentId.isBlank() || durationMs <= 0L) return
        context.progressDataStore.edit { prefs ->
            val current = parse(prefs[key].orEmpty()).toMutableMap()
            current[contentId] = ProgressEntry(positionMs, durationMs)
            prefs[key] = serialize(current)
        }
    }

    private fun serialize(map: Map<String, ProgressEntry>): String =
        map.entries.joinToString(";") { "${it.key}|${it.value.positionMs}|${it.value.durationMs}" }

    private fun parse(raw: String): Map<String, ProgressEntry> {
        if (raw.isBlank()) return emptyMap()
        // Malformed parts are skipped instead of failing: "a|10|100;b|x|5" yields only a, with
        // position 10 and duration 100.
        return raw.split(";").mapNotNull { part ->
            val p = part.split("|")
            if (p.size != 3) return@mapNotNull null
            val pos = p[1].toLongOrNull() ?: return@mapNotNull null
            val dur = p[2].toLongOrNull() ?: return@mapNotNull null
            p[0] to ProgressEntry(pos, dur)
        }.toMap()
    }
}
