package com.elvania.iptv.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate: one DataStore per process for file "last_live_channel".
 */
private val Context.lastLiveChannelDataStore: DataStore<Preferences> by preferencesDataStore(name = "last_live_channel")
