/*
 * Supplies ViewModelProvider with a LoginViewModel built from the given session and device-code
 * repositories, since its constructor takes arguments.
 */
package com.elvania.iptv.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.elvania.iptv.data.repository.DeviceCodeRepository
import com.elvania.iptv.data.repository.SessionRepository

class LoginViewModelFactory(
    private val sessionRepository: SessionRepository,
    private val deviceCodeRepository: DeviceCodeRepository,
) : ViewModelProvider.Factory {
    /**
     * modelClass is never checked: every request gets a LoginViewModel cast to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return LoginViewModel(sessionRepository, deviceCodeRepository) as T
    }
}
