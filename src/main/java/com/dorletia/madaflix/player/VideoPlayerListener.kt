/*
 * Creates a player listener that mirrors playback events into Compose states for buffering, intro
 * visibility and playing.
 */
package com.dorletia.madaflix.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal fun videoPlayerListener(
    isBuffering: MutableState<Boolean>,
    videoIntroVisible: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>
) = object : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Idle also counts as buffering, so the flag is true before the media is prepared.
        isBuffering.value =
            playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_IDLE
        // This listener hides the intro once the player is ready and never shows it again.
        if (playbackState == Player.STATE_READY) {
            videoIntroVisible.value = false
        }
    }
    override fun onIsPlayingChanged(isPlayingNow: Boolean) {
        isPlaying.value = isPlayingNow
    }
}
