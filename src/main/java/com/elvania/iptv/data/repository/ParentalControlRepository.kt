/*
 * Stores a parental-control PIN and, per section key, a set of hidden category ids in a local
 * Preferences DataStore. Each read takes the current snapshot of the store. Each section's hidden
 * set is kept as one comma-joined string under its own key.
 */
package com.elvania.iptv.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

private val Context.parentalDataStore: DataStore<Preferences> by preferencesDataStore(name = "parental_control")

/** PIN maestro + categorias ocultas por seccion. Todo local. */
class ParentalControlRepository(private val context: Context) {

    private val pinKey = stringPreferencesKey("pin")

    /** PIN configurado, o null si aun no hay. */
    suspend fun getPin(): String? =
        context.parentalDataStore.data.first()[pinKey]

    suspend fun setPin(pin: String) {
        context.parentalDataStore.edit { it[pinKey] = pin }
    }

    // A stored empty or whitespace-only PIN counts as no PIN.
    suspend fun hasPin(): Boolean = !getPin().isNullOrBlank()

    private fun hiddenKey(sectionKey: String) =
        stringPreferencesKey("hidden_$sectionKey")

    suspend fun getHiddenCategories(sectionKey: String): Set<String> {
        val raw = context.parentalDataStore.data.first()[hiddenKey(sectionKey)] ?: return emptySet()
        // Blank pieces are dropped, so an empty stored string reads back as an empty set; for
        // example "3,,7" gives {3, 7}.
        return raw.split(",").filter { it.isNotBlank() }.toSet()
    }

    suspend fun setHiddenCategories(sectionKey: String, ids: Set<String>) {
        // Replaces the section's whole set; the stored order follows the set's iteration order.
        context.parentalDataStore.edit { it[hiddenKey(sectionKey)] = ids.joinToString(",") }
    }

    /** Categorias ocultas de cada seccion pedida, por clave de seccion. */
    suspend fun getAllHidden(sectionKeys: List<String>): Map<String, Set<String>> =
        sectionKeys.associateWith { getHiddenCategories(it) }
}
