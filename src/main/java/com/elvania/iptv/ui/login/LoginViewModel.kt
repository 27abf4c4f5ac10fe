/*
 * Holds the login screen's state as Compose-observable properties and drives sign-in. Form edits,
 * credentials received from outside and the saved-session check all end in submit. submit
 * validates the fields, calls XtreamClient.login in viewModelScope, and then either stores the
 * trimmed credentials and publishes loginSuccess or publishes the error message.
 * checkedSavedSession turns true once loadSavedSession has finished choosing a path.
 */
package com.elvania.iptv.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.elvania.iptv.data.model.LoginData
import com.elvania.iptv.data.remote.ActivationClient
import com.elvania.iptv.data.remote.LoginResult
import com.elvania.iptv.data.remote.XtreamClient
import com.elvania.iptv.data.repository.DeviceCodeRepository
import com.elvania.iptv.data.repository.SessionRepository

import kotlinx.coroutines.launch

class LoginViewModel(
    private val sessionRepository: SessionRepository,
    private val deviceCodeRepository: DeviceCodeRepository,
) : ViewModel() {

    /**
     * The form fields can be written only from inside this class: by the onXChange handlers,
     * loginWithReceivedCredentials or loadSavedSession.
     */
    var server by mutableStateOf("")
        private set

    var username by mutableStateOf("")
        private set

    var password by mutableStateOf("")
        private set

    var isLoading by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Non-null after a successful login, holding the same trimmed credentials that were saved.
     */
    var loginSuccess by mutableStateOf<LoginData?>(null)
        private set

    /** True cuando ya se revisó la sesión guardada. */
    var checkedSavedSession by mutableStateOf(false)
        private set

    /** Mensaje opcional que se fija cuando la activación del dispositivo fue revocada. */
    var revokedMessage by mutableStateOf<String?>(null)
        private set

    /**
     * With no stored session, only the flag is set and the form stays empty. Otherwise the
     * device's activation status decides which credentials are used, or whether the session is
     * dropped.
     */
    fun loadSavedSession() {
        viewModelScope.launch {
            val saved = sessionRepository.get()
            if (saved == null) {
                checkedSavedSession = true
                return@launch
            }
            // Si tenemos sesión guardada, preguntamos al backend si el dispositivo sigue activado
            // antes de entrar directo.
            val deviceCode = deviceCodeRepository.getOrCreate()
            // Activated replaces the stored credentials with the ones the backend returns, so the
            // server's copy takes precedence over the saved one.
            when (val status = ActivationClient.checkStatus(deviceCode)) {
                is ActivationClient.StatusResult.Activated -> {
                    server = status.server
                    username = status.username
                    password = status.password
                    submit()
                }
                is ActivationClient.StatusResult.Pending -> {
                    // Revocado: limpiamos la sesión y dejamos un aviso.
                    sessionRepository.clear()
                    revokedMessage = "Este dispositivo ya no está activado. Volvé a activarlo desde el panel."
                }
                is ActivationClient.StatusResult.Error -> {
                    // Si no se pudo verificar, entramos con la sesión guardada.
                    server = saved.server
                    username = saved.username
                    password = saved.password
                    submit()
                }
            }
            // submit only launches its own coroutine, so this flag can turn true while login is
            // still running. If the fields were non-blank, isLoading is already true by then.
            checkedSavedSession = true
        }
    }

    fun onServerChange(value: String) { server = value }

    fun onUsernameChange(value: String) { username = value }

    fun onPasswordChange(value: String) { password = value }

    // Permite login con credenciales recibidas de afuera (sin pasar por el formulario)
    fun loginWithReceivedCredentials(server: String, username: String, password: String) {
        this.server = server
        this.username = username
        this.password = password
        submit()
    }

    fun submit() {
        // Blank means empty or whitespace only. For example, a server of "  " fails here before
        // any network call and leaves isLoading false.
        if (server.isBlank() || username.isBlank() || password.isBlank()) {
            errorMessage = "Completa servidor, usuario y contraseña."
            return
        }
        errorMessage = null
        isLoading = true

        viewModelScope.launch {
            // The fields are sent as typed; trimming applies only to the stored LoginData. For
            // example, a username " ana " is sent with its spaces and saved as "ana".
            val result = XtreamClient.login(server, username, password)
            when (result) {
                is LoginResult.Success -> {
                    val data = LoginData(
                        server = server.trim(),
                        username = username.trim(),
                        password = password.trim(),
                    )
                    // The session is saved before loginSuccess is set, and isLoading is cleared
                    // first, so observers of loginSuccess see a finished login.
                    sessionRepository.save(data)
                    isLoading = false
                    loginSuccess = data
                }
                is LoginResult.Error -> {
                    isLoading = false
                    errorMessage = result.message
                }
            }
        }
    }
}
