/*
 * Wraps a player listener in a Compose dispose result that detaches the listener from the player
 * when the effect leaves composition.
 */
package com.dorletia.madaflix.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal fun playerListenerDisposable(player: ExoPlayer, listener: Player.Listener) = object : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
