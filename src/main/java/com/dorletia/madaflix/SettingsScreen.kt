/*
 * Shows the signed-in user's name, a dark-theme switch and a logout button. It holds no state of
 * its own. The switch position comes from darkThemeEnabled and changes go out through
 * onDarkThemeChange, so the switch only moves when the caller passes the new value back.
 */
package com.dorletia.madaflix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorletia.madaflix.data.AppSession

@Composable
fun SettingsScreen(modifier: Modifier, darkThemeEnabled: Boolean, onDarkThemeChange: (Boolean) -> Unit, onLogout: () -> Unit) {
    val user = AppSession.user()
    Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Paramètres", style = MaterialTheme.typography.headlineMedium)
        // A blank displayName falls back to the username. Nothing is shown when user() returns
        // null.
        user?.let { Text(it.displayName.ifBlank { it.username }, style = MaterialTheme.typography.titleMedium) }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Thème sombre", Modifier.weight(1f))
            // The test tag lets UI tests locate the switch.
            Switch(checked = darkThemeEnabled, onCheckedChange = onDarkThemeChange, modifier = Modifier.testTag("darkThemeSwitch"))
        }
        Button(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Se déconnecter") }
    }
}
