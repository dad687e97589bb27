/*
 * Lists every download from MadaflixDownloadManager.items and offers actions that depend on each
 * item's status. The list is collected as Compose state, so any new list from the manager
 * recomposes the screen. Selection is local to this screen: a long press enters selection mode and
 * records item ids in selected, and the header row then offers bulk delete or cancel. Row buttons
 * call pause, cancel, resume, delete or openOffline on the manager by id, and in-app playback goes
 * out through onVideoClick.
 */
package com.dorletia.madaflix

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorletia.madaflix.download.DownloadItem
import com.dorletia.madaflix.download.DownloadStatus.CANCELLED
import com.dorletia.madaflix.download.DownloadStatus.COMPLETED
import com.dorletia.madaflix.download.DownloadStatus.DOWNLOADING
import com.dorletia.madaflix.download.DownloadStatus.FAILED
import com.dorletia.madaflix.download.DownloadStatus.PAUSED
import com.dorletia.madaflix.download.DownloadStatus.QUEUED
import com.dorletia.madaflix.download.MadaflixDownloadManager
import com.dorletia.madaflix.download.formatBytes
import com.dorletia.madaflix.download.formatEta

/**
 * The opt-in covers combinedClickable, which supplies the long-press handler on each card.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DownloadsScreen(modifier: Modifier, onVideoClick: (DownloadItem) -> Unit) {
    val context = LocalContext.current
    val downloads = MadaflixDownloadManager.items.collectAsState()
    val selectionMode = remember { mutableStateOf(false) }
    // Holds ids, not items, so a selection survives the manager emitting a new list with new item
    // objects.
    val selected = remember { mutableStateListOf<String>() }
    val list = downloads.value
    // Items are bucketed by status for the header. FAILED and CANCELLED items fall into none of
    // the three groups, but they still appear as rows below.
    val groups = listOf(
        "Actifs" to list.filter { it.status == DOWNLOADING || it.status == QUEUED },
        "Pause" to list.filter { it.status == PAUSED },
        "OK" to list.filter { it.status == COMPLETED },
    )
    LazyColumn(modifier, contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            // A DownloadsGroupItem is built from the selection flag, the live downloads state and
            // the groups, and its invoke is called with it as receiver.
            with(DownloadsGroupItem(selectionMode, downloads, groups)) { invoke() }
            if (selectionMode.value) Row(Modifier.fillMaxWidth().padding(top = 8.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                Text("${selected.size} sélectionnée(s)", Modifier.weight(1f))
                // Deletes every selected id through the manager, then empties the selection and
                // leaves selection mode so this row disappears.
                Button(onClick = {
                    selected.forEach(MadaflixDownloadManager::delete)
                    selected.clear()
                    selectionMode.value = false
                }) { Text("Supprimer") }
                TextButton(onClick = { selected.clear(); selectionMode.value = false }) { Text("Annuler") }
            }
            if (list.isEmpty()) Text("Aucun téléchargement", Modifier.padding(top = 24.dp).fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Keying rows by id keeps each row's state attached to the same download when the list
        // reorders or shrinks.
        items(list, key = { it.id }) { item ->
            val toggle = { if (!selected.remove(item.id)) selected.add(item.id) }
            // toggle relies on remove returning false when the id was absent, so one call flips
            // membership. With ["a"] selected, toggling "a" removes it and toggling "b" adds it. A
            // long press only adds an id that is absent, so ids are never duplicated. Outside
            // selection mode, a tap plays the item only when canPlay is true.
            Card(Modifier.fillMaxWidth().combinedClickable(
                onLongClick = { selectionMode.value = true; if (item.id !in selected) selected.add(item.id) },
                onClick = { if (selectionMode.value) toggle() else if (item.canPlay) onVideoClick(item) },
            )) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox reads and flips the same id set as the card tap.
                    if (selectionMode.value) Checkbox(item.id in selected, { toggle() })
                    Column(Modifier.weight(1f)) {
                        Text(item.title, fontWeight = FontWeight.Bold)
                        // Because this when is an expression over the enum, it must cover all six
                        // statuses. A new status will not compile until it gets a label here.
                        Text(
                            when (item.status) {
                                DOWNLOADING -> "En cours"
                                QUEUED -> "En attente"
                                PAUSED -> "En pause"
                                COMPLETED -> "Terminé"
                                CANCELLED -> "Annulé"
                                FAILED -> "Échec" + (item.errorMessage?.let { " : $it" } ?: "")
                            },
                            color = if (item.status == FAILED) SoftRed else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The indicator expects a fraction from 0 to 1 and reads it through a
                        // lambda at draw time.
                        LinearProgressIndicator(progress = { item.progress }, Modifier.fillMaxWidth().padding(vertical = 6.dp))
                        Text("${formatBytes(item.downloadedBytes)} / ${formatBytes(item.totalBytes)}")
                        // Speed and remaining time appear only for DOWNLOADING, not for QUEUED
                        // items.
                        if (item.status == DOWNLOADING) Text("${formatBytes(item.speedBytesPerSecond)}/s · Reste ${formatEta(item.etaSeconds)}")
                        Row {
                            // Running or queued items can be paused or cancelled. Paused, failed
                            // and cancelled items can be resumed or deleted. Completed items can
                            // be played in-app when canPlay is true, handed to another app through
                            // openOffline with the context, or deleted.
                            when (item.status) {
                                DOWNLOADING, QUEUED -> {
                                    TextButton({ MadaflixDownloadManager.pause(item.id) }) { Text("Pause") }
                                    TextButton({ MadaflixDownloadManager.cancel(item.id) }) { Text("Annuler") }
                                }
                                PAUSED, FAILED, CANCELLED -> {
                                    TextButton({ MadaflixDownloadManager.resume(item.id) }) { Text("Reprendre") }
                                    TextButton({ MadaflixDownloadManager.delete(item.id) }) { Text("Supprimer") }
                                }
                                COMPLETED -> {
                                    if (item.canPlay) TextButton({ onVideoClick(item) }) { Text("Lire") }
                                    TextButton({ MadaflixDownloadManager.openOffline(context, item) }) { Text("Lire avec") }
                                    TextButton({ MadaflixDownloadManager.delete(item.id) }) { Text("Supprimer") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
