package com.elvania.iptv.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * Genera y persiste el código del dispositivo.
 *
 * Formato: `XXXX-XXXX` con alfabeto sin caracteres ambiguos (quita 0, O, 1, I).
 * Una vez generado se persiste en DataStore ("device_code", clave "code") y no cambia.
 */
class DeviceCodeRepository(private val context: Context) {

    private val key = stringPreferencesKey("code")

    /** Devuelve el código activo; si nunca se generó, lo crea y lo persiste. */
    suspend fun getOrCreate(): String {
        val existing = context.deviceCodeDataStore.data.first()[key]
        // A stored blank code counts as missing, so a new one is generated and overwrites it.
        if (!existing.isNullOrBlank()) return existing
        // Eight independent picks from the 32-character alphabet, repeats allowed. Splitting into
        // the first and last four gives, e.g., "AB3DEFGH" -> "AB3D-EFGH".
        val generated = (1..8).map { CODE_ALPHABET.random() }.joinToString("")
            .let { "${it.take(4)}-${it.takeLast(4)}" }
        context.deviceCodeDataStore.edit { it[key] = generated }
        return generated
    }
}

private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

private val Context.deviceCodeDataStore by preferencesDataStore(name = "device_code")
