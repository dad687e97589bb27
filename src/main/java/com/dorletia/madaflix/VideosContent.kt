/*
 * Shows the videos of the selected category and lets each one be played or downloaded. As a
 * ShellContent, it is invoked by the shell with the body padding. It reads the category, navigates
 * by writing route strings, and uses the context for error toasts. VideosViewModel loads and
 * filters the videos, and the manager's items flow gives each row its download status.
 */
package com.dorletia.madaflix

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorletia.madaflix.data.AppCategory
import com.dorletia.madaflix.download.DownloadStatus
import com.dorletia.madaflix.download.MadaflixDownloadManager
import com.dorletia.madaflix.ui.VideosViewModel
import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8

internal class VideosContent(
    private val selectedCategory: MutableState<AppCategory?>,
    private val context: Context,
    private val route: MutableState<String>,
) : ShellContent {
    @Composable
    override fun invoke(padding: PaddingValues) {
        // Nothing is drawn when no category is selected.
        val category = selectedCategory.value ?: return
        val vm = viewModel<VideosViewModel>()
        val state by vm.state.collectAsState()
        val downloads by MadaflixDownloadManager.items.collectAsState()
        // Keyed on the id, so the load runs on first show and runs again only when a different
        // category is picked.
        LaunchedEffect(category.id) { vm.load(category.id) }
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { route.value = "main" }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") }
                Text(category.name, style = MaterialTheme.typography.titleLarge)
            }
            OutlinedTextField(state.query, vm::setQuery, Modifier.fillMaxWidth(), label = { Text("Rechercher une vidéo") }, singleLine = true)
            if (state.loading) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(state.filtered) { video ->
                    val item = remember(downloads) { MadaflixDownloadManager.itemFor(video.id) }
                    ProfessionalCard {
                        Text(video.title, style = MaterialTheme.typography.titleMedium)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The route packs id, URL and title separated by colons. URLEncoder
                            // turns colons into %3A and spaces into +, so the URL and title add no
                            // separators. A null URL becomes an empty field.
                            Button(onClick = {
                                route.value = "player:${video.id}:${URLEncoder.encode(video.videoUrl ?: "", UTF_8.toString())}:${URLEncoder.encode(video.title, UTF_8.toString())}"
                            }) { Text("Lire") }
                            // Any exception from start is caught and its message shown in a short
                            // toast. The button stays enabled whatever the status.
                            OutlinedButton(onClick = {
                                runCatching { MadaflixDownloadManager.start(video) }
                                    .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
                            }) {
                                Text(
                                    when (item?.status) {
                                        null -> "Télécharger"
                                        DownloadStatus.COMPLETED -> "Téléchargé"
                                        // Progress is a fraction truncated to a whole percent, so
                                        // 0.427 shows 42%.
                                        DownloadStatus.DOWNLOADING -> "En cours ${(item.progress * 100).toInt()}%"
                                        DownloadStatus.QUEUED -> "En attente"
                                        DownloadStatus.PAUSED -> "En pause"
                                        DownloadStatus.CANCELLED -> "Annulé"
                                        DownloadStatus.FAILED -> "Échec"
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
