/*
 * Holds the UI state for the category list, including a filtered view derived from it.
 */
package com.dorletia.madaflix.ui

import com.dorletia.madaflix.data.AppCategory

data class CategoriesUiState(
    val loading: Boolean = true,
    val query: String = "",
    val categories: List<AppCategory> = emptyList(),
    val error: String? = null
) {
    /**
     * The list is recomputed on every read, and an empty query matches every category.
     */
    val filtered: List<AppCategory> get() = categories.filter { it.name.contains(query, ignoreCase = true) }
}
