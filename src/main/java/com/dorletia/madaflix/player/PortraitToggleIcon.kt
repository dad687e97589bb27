/*
 * Draws a white screen-rotation icon whose accessibility description names the orientation the
 * toggle switches to.
 */
package com.dorletia.madaflix.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun PortraitToggleIcon(landscapeMode: MutableState<Boolean>) {
    // The image is the same in both modes, and only the description follows landscapeMode.
    Icon(
        imageVector = Icons.Default.ScreenRotation,
        contentDescription = if (landscapeMode.value) "Passer en portrait" else "Passer en paysage",
        tint = Color.White
    )
}
