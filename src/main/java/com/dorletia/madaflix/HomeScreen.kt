/*
 * Shows the series categories from CategoriesViewModel and reports a tapped one through
 * onCategoryClick. The view model's state flow drives the whole screen. The search field writes
 * through setQuery, the refresh button calls refresh, and the screen renders loading, error and
 * filtered from whatever state comes back.
 */
package com.dorletia.madaflix

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorletia.madaflix.data.AppCategory
import com.dorletia.madaflix.ui.CategoriesViewModel

@Composable
fun HomeScreen(modifier: Modifier, onCategoryClick: (AppCategory) -> Unit) {
    // viewModel() returns the instance scoped to the current owner, so the query and results
    // outlive recomposition and configuration changes.
    val vm = viewModel<CategoriesViewModel>()
    val state by vm.state.collectAsState()
    Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Séries", Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
            IconButton(onClick = { vm.refresh() }) { Icon(Icons.Default.Refresh, "Actualiser") }
        }
        // The field shows state.query rather than local text, so each keystroke goes through the
        // view model before it appears.
        OutlinedTextField(state.query, vm::setQuery, Modifier.fillMaxWidth(), label = { Text("Rechercher une série") }, singleLine = true)
        // The spinner, the error text and the list can show at the same time, because each depends
        // only on its own field of the state.
        if (state.loading) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only state.filtered is shown. The rows have no key, so they are matched by position.
            items(state.filtered) { category ->
                Card(Modifier.fillMaxWidth().clickable { onCategoryClick(category) }) {
                    ListItem(headlineContent = { Text(category.name) })
                }
            }
        }
    }
}
