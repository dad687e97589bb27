/*
 * Runs a login through the repository and publishes each step as a LoginUiState: loading first,
 * then either the returned user or an error message. The UI reads only the read-only state flow,
 * and the onSuccess callback runs only after the user has been stored in the state.
 */
package com.dorletia.madaflix.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dorletia.madaflix.data.DeviceInfo
import com.dorletia.madaflix.data.MadaflixRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel(private val repository: MadaflixRepository = MadaflixRepository()) : ViewModel() {
    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    fun login(username: String, password: String, device: DeviceInfo, onSuccess: () -> Unit): Job = viewModelScope.launch {
        // Replacing the whole state clears any earlier user or error.
        _state.value = LoginUiState(loading = true)
        runCatching { repository.login(username, password, device) }
            .onSuccess { user -> _state.value = LoginUiState(user = user); onSuccess() }
            .onFailure { _state.value = LoginUiState(error = it.message ?: "Connexion refusée") }
    }
}
