/*
 * Wraps the downloads header in a ProfessionalCard so it can sit as one lazy-list item, passing
 * the selection flag, the download list and the grouped lists unchanged to
 * ProfessionalCardContent, which draws the content.
 */
package com.dorletia.madaflix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorletia.madaflix.download.DownloadItem

internal class DownloadsGroupItem(
    private val selectionMode: MutableState<Boolean>,
    private val downloads: State<List<DownloadItem>>,
    private val groups: List<Pair<String, List<DownloadItem>>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ProfessionalCard {
            with(ProfessionalCardContent(selectionMode = selectionMode, downloads = downloads, groups = groups)) { invoke() }
        }
    }
}
