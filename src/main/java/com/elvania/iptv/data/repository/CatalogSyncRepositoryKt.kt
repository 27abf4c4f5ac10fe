@file:JvmName("CatalogSyncRepositoryKt")

package com.elvania.iptv.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate, so one DataStore backs the "catalog_sync" file.
 */
internal val Context.syncDataStore: DataStore<Preferences> by preferencesDataStore(name = "catalog_sync")
