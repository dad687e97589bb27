/*
 * Draws a white fullscreen toggle icon that follows a caller-owned boolean state on each
 * recomposition.
 */
package com.dorletia.madaflix.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun FullScreenToggleIcon(fullScreen: MutableState<Boolean>) {
    // While fullscreen is on it shows the exit icon, and while it is off it shows the enter icon.
    Icon(
        if (fullScreen.value) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
        "Plein écran",
        tint = Color.White
    )
}
