package com.elvania.iptv.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.elvania.iptv.data.model.LoginData
import kotlinx.coroutines.flow.first

/** Sesión guardada (servidor, usuario y contraseña) en DataStore. */
class SessionRepository(private val context: Context) {

    private val serverKey = stringPreferencesKey("server")
    private val usernameKey = stringPreferencesKey("username")
    private val passwordKey = stringPreferencesKey("password")

    /** Null when no complete session is stored. */
    suspend fun get(): LoginData? {
        val prefs = context.sessionDataStore.data.first()
        return LoginData(
            prefs[serverKey] ?: return null,
            prefs[usernameKey] ?: return null,
            prefs[passwordKey] ?: return null,
        )
    }

    suspend fun save(login: LoginData) {
        context.sessionDataStore.edit {
            it[serverKey] = login.server
            it[usernameKey] = login.username
            it[passwordKey] = login.password
        }
    }

    suspend fun clear() {
        context.sessionDataStore.edit { it.clear() }
    }
}

private val Context.sessionDataStore by preferencesDataStore(name = "session")
