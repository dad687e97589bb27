/*
 * Draws the main frame: a Scaffold whose bottom bar has one item per MainTab, with the caller's
 * ShellContent filling the body. The caller holds the selected tab. Tapping an item only reports
 * it through onTabSelected, so the highlight moves once the caller passes a new selectedTab back
 * in.
 */
package com.dorletia.madaflix

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets the left-to-right order of the bar items, because the bar iterates
 * entries.
 */
enum class MainTab(val label: String, val icon: ImageVector) {
    Series("Séries", Icons.Default.Movie),
    Downloads("Téléchargements", Icons.Default.Download),
    Settings("Paramètres", Icons.Default.Settings)
}

fun interface ShellContent {
    @Composable
    operator fun invoke(padding: PaddingValues)
}

@Composable
fun AppShell(selectedTab: MainTab, onTabSelected: (MainTab) -> Unit, content: ShellContent) {
    // The Scaffold's inner padding reserves room for the bar and is handed to content so the body
    // does not draw beneath it.
    Scaffold(bottomBar = {
        NavigationBar {
            MainTab.entries.forEach { tab ->
                NavigationBarItem(
                    selected = tab == selectedTab,
                    onClick = { onTabSelected(tab) },
                    icon = { Icon(tab.icon, null) },
                    label = { Text(tab.label) }
                )
            }
        }
    }) { content(it) }
}
