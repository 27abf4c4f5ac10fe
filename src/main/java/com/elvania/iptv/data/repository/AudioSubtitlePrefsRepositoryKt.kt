@file:JvmName("AudioSubtitlePrefsRepositoryKt")

package com.elvania.iptv.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate, so the process holds one DataStore for this file name.
 */
internal val Context.audioSubtitlePrefsDataStore: DataStore<Preferences> by preferencesDataStore(name = "audio_subtitle_prefs")
