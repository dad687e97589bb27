/*
 * Provides shared visual pieces: the app theme, a splash layout and two small layout helpers.
 * MadaflixTheme picks Material's dark or light base scheme from a flag and overrides only primary
 * and onPrimary. SoftRed therefore stays the accent in both modes, and every other role comes from
 * the base scheme.
 */
package com.dorletia.madaflix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Used as primary in both schemes, and directly for the wordmark and for failure text on other
 * screens.
 */
val SoftRed = Color(0xFFE50914)

@Composable
fun MadaflixTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) darkColorScheme(primary = SoftRed, onPrimary = Color.White)
        else lightColorScheme(primary = SoftRed, onPrimary = Color.White),
        content = content
    )
}

@Composable
fun MadaflixSplashScreen() {
    // Centres the wordmark above an indeterminate spinner, both vertically and horizontally.
    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
        Text("MadaFlix", fontSize = 40.sp, fontWeight = FontWeight.Black, color = SoftRed)
        Spacer(Modifier.height(24.dp))
        CircularProgressIndicator()
    }
}

@Composable
fun ProfessionalCard(content: @Composable ColumnScope.() -> Unit) {
    // A full-width elevated card whose padded Column is the receiver of content, so callers can
    // use ColumnScope modifiers such as align.
    ElevatedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), content = content) }
}

@Composable
fun StatMini(label: String, value: String) {
    // Stacks the value above the label, with the label smaller and in the muted onSurfaceVariant
    // color.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
