/*
 * Video list screen state, with a title-filtered view of the fetched videos.
 */
package com.dorletia.madaflix.ui

import com.dorletia.madaflix.data.VideoModel

data class VideosUiState(
    val loading: Boolean = true,
    val query: String = "",
    val categoryId: String? = null,
    val videos: List<VideoModel> = emptyList(),
    val error: String? = null,
) {
    /**
     * Recomputed on each read; case is ignored.
     */
    val filtered: List<VideoModel> get() = videos.filter { it.title.contains(query, true) }
}
