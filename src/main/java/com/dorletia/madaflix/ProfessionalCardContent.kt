/*
 * Draws the downloads header: a title row with a button that turns on selection mode, then a row
 * of three counters. The only thing it changes is selectionMode, which comes from the caller, so
 * the switch is seen wherever that same state is read.
 */
package com.dorletia.madaflix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorletia.madaflix.download.DownloadItem

internal class ProfessionalCardContent(
    private val selectionMode: MutableState<Boolean>,
    private val downloads: State<List<DownloadItem>>,
    private val groups: List<Pair<String, List<DownloadItem>>>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
                            // The title column has weight 1f, so it takes the width the icon
                            // leaves and pushes the button to the right end. When the button is
                            // hidden, the text spans the whole row.
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text("Gestionnaire de téléchargement", fontSize = 16.sp, fontWeight = FontWeight.Black)
                                    Text("Appui long sur une ligne pour sélectionner plusieurs vidéos", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                                }
                                // Reading downloads.value here subscribes this composable to the
                                // State, so the button appears or disappears on recomposition as
                                // the list goes from empty to non-empty and back.
                                if (downloads.value.isNotEmpty()) {
                                    // Switches the list into multi-selection mode
                                    IconButton(onClick = { selectionMode.value = true }) { Icon(Icons.Default.Delete, null, tint = SoftRed) }
                                }
                            }
                            Spacer(Modifier.height(5.dp))
                            // The order is fixed: groups[0], [1] and [2] feed Actifs, Pause and
                            // OK. groups must hold at least three pairs, or indexing throws
                            // IndexOutOfBoundsException, and any extra pairs are ignored. Each
                            // counter shows its list size, so a second pair holding two items
                            // displays "2".
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                StatMini("Actifs", groups[0].second.size.toString())
                                StatMini("Pause", groups[1].second.size.toString())
                                StatMini("OK", groups[2].second.size.toString())
                            }
    }
}
