package com.dorletia.madaflix.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dorletia.madaflix.data.MadaflixRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The initial category is null, so the first load always takes the fresh-state branch.
 */
class VideosViewModel(private val repository: MadaflixRepository = MadaflixRepository()) : ViewModel() {
    private val _state = MutableStateFlow(VideosUiState())
    val state: StateFlow<VideosUiState> = _state.asStateFlow()

    /**
     * Only the filtered list changes; no reload happens.
     */
    fun setQuery(value: String) { _state.value = _state.value.copy(query = value) }

    fun load(categoryId: String): Job = viewModelScope.launch {
        val keepPrevious = _state.value.categoryId == categoryId
        // A new category starts from a fresh state; the same category keeps its videos and query
        _state.value = if (keepPrevious) {
            // The spinner shows only when there are no videos yet, so cached videos stay visible
            // during a refresh. The old error is cleared.
            _state.value.copy(loading = _state.value.videos.isEmpty(), categoryId = categoryId, error = null)
        } else {
            VideosUiState(loading = true, categoryId = categoryId)
        }
        runCatching { repository.videos(categoryId) }
            // An answer for a category that is no longer shown is dropped, so it can't replace the newer one.
            .takeIf { _state.value.categoryId == categoryId }
            ?.onSuccess { _state.value = _state.value.copy(loading = false, videos = it, categoryId = categoryId) }
            ?.onFailure { _state.value = _state.value.copy(loading = false, error = it.message ?: "Erreur inconnue", categoryId = categoryId) }
    }
}
