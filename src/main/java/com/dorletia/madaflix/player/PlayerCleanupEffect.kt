/*
 * Builds the dispose step of a Compose effect for the video player. It saves the position, zoom
 * and volume, restores window brightness, resets system UI and orientation, and then releases the
 * player.
 */
package com.dorletia.madaflix.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.media.AudioManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.dorletia.madaflix.data.AppPreferences

internal fun playerCleanupEffect(
    videoId: String?,
    activity: Activity?,
    audioManager: AudioManager,
    player: ExoPlayer,
    zoomMode: MutableState<String>,
    originalWindowBrightness: Float
) = object : DisposableEffectResult {
    override fun dispose() {
        // The position is saved only when there is a video id, and an unset or non-positive
        // duration is stored as 0.
        if (videoId != null) {
            AppPreferences.setVideoPosition(
                videoId,
                player.currentPosition,
                player.duration.takeIf { it > 0 } ?: 0L
            )
        }
        AppPreferences.setPlayerZoom(zoomMode.value)
        activity?.window?.let { window ->
            val attrs = window.attributes
            attrs.screenBrightness = originalWindowBrightness
            // Writing the attributes back to the window is what applies the restored brightness.
            window.attributes = attrs
        }
        // Volume is stored as a fraction of the maximum, and coerceAtLeast(1) prevents division by
        // zero; for example, volume 7 of max 15 is saved as about 0.47.
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        AppPreferences.setPlayerVolumePercent(
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVolume.toFloat()
        )
        setSystemUi(activity, false)
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // The player is released last because the position read above needs a live player.
        player.release()
    }
}
