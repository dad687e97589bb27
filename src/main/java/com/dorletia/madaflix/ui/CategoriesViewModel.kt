/*
 * Keeps the category screen state in a StateFlow and fills it from the repository on creation and
 * on refresh. Each update replaces the whole state with a copy, and the query filters the list
 * through the state's derived property.
 */
package com.dorletia.madaflix.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorletia.madaflix.data.MadaflixRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CategoriesViewModel(private val repository: MadaflixRepository = MadaflixRepository()) : ViewModel() {
    private val _state = MutableStateFlow(CategoriesUiState())
    val state: StateFlow<CategoriesUiState> = _state.asStateFlow()

    /**
     * Loading starts as soon as the model is created.
     */
    init { load() }
    fun setQuery(value: String) { _state.value = _state.value.copy(query = value) }

    private fun load(): Job = viewModelScope.launch {
        // The loading flag is set only while no categories are shown, so a reload keeps the old
        // list visible, and any previous error is cleared first.
        _state.value = _state.value.copy(loading = _state.value.categories.isEmpty(), error = null)
        // On failure the previous categories stay, and error gets the exception message or a
        // fallback text.
        runCatching { repository.categories() }
            .onSuccess { _state.value = _state.value.copy(loading = false, categories = it) }
            .onFailure { _state.value = _state.value.copy(loading = false, error = it.message ?: "Erreur inconnue") }
    }

    fun refresh(): Job = viewModelScope.launch {
        _state.value = _state.value.copy(loading = _state.value.categories.isEmpty(), error = null)
        // Follows the same steps as load but calls refreshCategories, and the returned Job lets
        // callers wait for it or cancel it.
        runCatching { repository.refreshCategories() }
            .onSuccess { _state.value = _state.value.copy(loading = false, categories = it) }
            .onFailure { _state.value = _state.value.copy(loading = false, error = it.message ?: "Erreur inconnue") }
    }
}
