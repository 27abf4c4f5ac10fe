/*
 * Persists the player's audio language, subtitle toggle and subtitle language in the Preferences
 * DataStore declared at the end of the file. save writes all three values in one edit transaction,
 * so readers never see a half-updated set. load reads one snapshot back into AudioSubtitlePrefs.
 * Both are suspend functions and must run inside a coroutine.
 */
package com.elvania.iptv.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/** Preferencias de idioma de audio y de subtítulos. */
class AudioSubtitlePrefsRepository(private val context: Context) {

    private val audioLanguageKey = stringPreferencesKey("audio_language")
    private val subtitlesEnabledKey = booleanPreferencesKey("subtitles_enabled")
    private val subtitleLanguageKey = stringPreferencesKey("subtitle_language")

    suspend fun save(
        audioLanguage: String?,
        subtitlesEnabled: Boolean,
        subtitleLanguage: String?,
    ) {
        // Assigning inside let yields Unit, which is non-null, so remove() runs only when the
        // language is null. Passing null clears a stored choice rather than leaving the old one.
        context.audioSubtitlePrefsDataStore.edit { prefs ->
            audioLanguage?.let { prefs[audioLanguageKey] = it }
                ?: prefs.remove(audioLanguageKey)
            prefs[subtitlesEnabledKey] = subtitlesEnabled
            subtitleLanguage?.let { prefs[subtitleLanguageKey] = it }
                ?: prefs.remove(subtitleLanguageKey)
        }
    }

    suspend fun load(): AudioSubtitlePrefs {
        // first() takes only the current snapshot; later edits are not observed by this result.
        val prefs = context.audioSubtitlePrefsDataStore.data.first()
        return AudioSubtitlePrefs(
            audioLanguage = prefs[audioLanguageKey],
            subtitlesEnabled = prefs[subtitlesEnabledKey] ?: false,
            subtitleLanguage = prefs[subtitleLanguageKey],
        )
    }
}

/**
 * The preferencesDataStore delegate keeps one DataStore per process for this file name.
 */
internal val Context.audioSubtitlePrefsDataStore: DataStore<Preferences> by preferencesDataStore(name = "audio_subtitle_prefs")
