/*
 * Plays one video with ExoPlayer on a black background, under overlay bars for back, zoom, full
 * screen, orientation, play/pause, brightness and volume. The player is built once. It sends a
 * bearer token when MadaflixApi has one for the URL, and it starts from the position saved for
 * videoId. Listeners copy player state into Compose state, while the sliders write straight to the
 * window and the music stream. Two DisposableEffects attach those listeners and hand teardown to
 * playerCleanupEffect.
 */
package com.dorletia.madaflix

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.dorletia.madaflix.data.AppPreferences
import com.dorletia.madaflix.data.MadaflixApi
import com.dorletia.madaflix.player.FullScreenToggleIcon
import com.dorletia.madaflix.player.PortraitToggleIcon
import com.dorletia.madaflix.player.playerCleanupEffect
import com.dorletia.madaflix.player.playerListenerDisposable
import com.dorletia.madaflix.player.setSystemUi
import com.dorletia.madaflix.player.videoPlayerListener
import kotlin.math.roundToInt

@Composable
fun VideoPlayerScaffold(videoId: String?, videoUrl: String, title: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    // Walks the ContextWrapper chain until it meets an Activity. The result stays null when there
    // is none, so every window and orientation use below is null-safe.
    val activity = remember(context) {
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()
    }
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Floored at 1 so the divisions that turn a stream level into a 0–1 fraction never divide by
    // zero.
    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    val aspect = remember { mutableFloatStateOf(16 / 9f) }
    val player = remember {
        // When there is no token, no headers are set and requests go out without Authorization.
        val headers = MadaflixApi.tokenFor(videoUrl)?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap()
        val http = DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers)
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, http)))
            .build().apply {
                setMediaItem(MediaItem.fromUri(videoUrl))
                // The saved position is applied before prepare, so playback starts there rather
                // than at zero. Without a videoId, playback starts at the beginning.
                videoId?.let { seekTo(AppPreferences.videoPosition(it)) }
                prepare()
                playWhenReady = true
                addListener(object : Player.Listener {
                    override fun onVideoSizeChanged(videoSize: VideoSize) {
                        if (videoSize.width > 0 && videoSize.height > 0)
                            // The ratio includes pixel shape: a 1440×1080 stream with ratio 4/3
                            // gives 1440·1.333/1080 ≈ 1.78. Zero sizes are ignored so the ratio
                            // never divides by zero or collapses to 0.
                            aspect.floatValue = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
                    }
                })
            }
    }
    val isBuffering = remember { mutableStateOf(false) }
    val videoIntroVisible = remember { mutableStateOf(true) }
    val isPlaying = remember { mutableStateOf(false) }
    val fullScreen = remember { mutableStateOf(false) }
    val landscapeMode = remember { mutableStateOf(false) }
    val zoomMode = remember { mutableStateOf(AppPreferences.playerZoom()) }
    val brightness = remember {
        // A value not above zero, including the -1 used when the window follows the system
        // setting, starts the slider at 0.5.
        mutableFloatStateOf(activity?.window?.attributes?.screenBrightness?.takeIf { it > 0f } ?: 0.5f)
    }
    val volume = remember {
        // A saved fraction is applied to the stream first, so 0.6 with a maximum of 15 sets level
        // 9. The state then reads back the level the device actually holds.
        AppPreferences.playerVolumePercent()?.let {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (it * maxVolume).roundToInt(), 0)
        }
        mutableFloatStateOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume.toFloat())
    }

    // The DisposableEffect block must end in its dispose result, and playerListenerDisposable
    // supplies that for this listener.
    DisposableEffect(player) {
        val listener = videoPlayerListener(isBuffering, videoIntroVisible, isPlaying)
        player.addListener(listener)
        playerListenerDisposable(player, listener)
    }
    DisposableEffect(Unit) {
        // Brightness is captured before the slider can change it, or -1f when there is no
        // activity. The zoom state is passed as a MutableState, so the cleanup reads the mode
        // current at disposal.
        val original = activity?.window?.attributes?.screenBrightness ?: -1f
        playerCleanupEffect(videoId, activity, audioManager, player, zoomMode, original)
    }
    LaunchedEffect(fullScreen.value) { setSystemUi(activity, fullScreen.value) }
    // Landscape locks to sensor landscape. Turning it off returns to
    // SCREEN_ORIENTATION_UNSPECIFIED and lets the system choose.
    LaunchedEffect(landscapeMode.value) {
        activity?.requestedOrientation = if (landscapeMode.value) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
    BackHandler(onBack = onBack)

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once and attaches the new SurfaceView to the player. In "fit" the view
        // is centred at the video's aspect ratio, and in other modes it fills the box. update
        // re-runs when zoomMode changes: "zoom" crops to fill, and anything else scales to fit.
        AndroidView(
            factory = { SurfaceView(it).also(player::setVideoSurfaceView) },
            modifier = if (zoomMode.value == "fit") Modifier.align(Alignment.Center).aspectRatio(aspect.floatValue)
            else Modifier.fillMaxSize(),
            update = {
                player.videoScalingMode = if (zoomMode.value == "zoom") C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                else C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            }
        )
        if (isBuffering.value) CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
        if (videoIntroVisible.value) {
            Text(title ?: "Madaflix", Modifier.align(Alignment.Center), Color.White, style = MaterialTheme.typography.headlineLarge)
        }
        val bar = Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.4f))
        Row(bar.align(Alignment.TopCenter), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour", tint = Color.White) }
            Text(title ?: "", Modifier.weight(1f), Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Cycles fit → zoom → fill → fit. Any other stored value restarts at fit.
            IconButton(onClick = {
                zoomMode.value = when (zoomMode.value) { "fit" -> "zoom"; "zoom" -> "fill"; else -> "fit" }
            }) { Icon(Icons.Default.AspectRatio, "Zoom", tint = Color.White) }
            IconButton(onClick = { fullScreen.value = !fullScreen.value }) { FullScreenToggleIcon(fullScreen) }
            IconButton(onClick = { landscapeMode.value = !landscapeMode.value }) { PortraitToggleIcon(landscapeMode) }
        }
        Row(bar.align(Alignment.BottomCenter), verticalAlignment = Alignment.CenterVertically) {
            // isPlaying is updated by the player listener, so the icon and the action follow the
            // player's actual state.
            IconButton(onClick = { if (isPlaying.value) player.pause() else player.play() }) {
                Icon(
                    if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                    if (isPlaying.value) "Pause" else "Lecture",
                    tint = Color.White
                )
            }
            Icon(Icons.Default.BrightnessMedium, "Luminosité", tint = Color.White)
            // The range starts at 0.1 so the slider cannot black out the screen. Reassigning
            // window.attributes is what applies the new brightness.
            Slider(brightness.floatValue, { value ->
                brightness.floatValue = value
                activity?.window?.let { it.attributes = it.attributes.apply { screenBrightness = value } }
            }, Modifier.weight(1f), valueRange = 0.1f..1f)
            Icon(Icons.AutoMirrored.Filled.VolumeUp, "Volume", tint = Color.White)
            // Uses the default 0–1 range, scaled and rounded to a stream level: 0.5 with a maximum
            // of 15 gives 7.5, which rounds to 8. Flags of 0 show no system volume UI.
            Slider(volume.floatValue, { value ->
                volume.floatValue = value
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (value * maxVolume).roundToInt(), 0)
            }, Modifier.weight(1f))
        }
    }
}
