package com.dorletia.madaflix.data

import android.content.Context
import android.content.SharedPreferences

object AppPreferences {
    private const val KEY_DARK = "dark_theme"
    private const val KEY_ZOOM = "player_zoom"
    private const val KEY_VOLUME = "player_volume"

    private lateinit var appContext: Context

    /** Call before anything else: appContext is lateinit, so earlier calls throw. */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    private fun prefs(): SharedPreferences =
        appContext.getSharedPreferences("madaflix_prefs", Context.MODE_PRIVATE)

    fun darkTheme(): Boolean = prefs().getBoolean(KEY_DARK, false)

    fun setDarkTheme(enabled: Boolean) { prefs().edit().putBoolean(KEY_DARK, enabled).apply() }

    /** The duration is kept beside the position under its own key. */
    fun setVideoPosition(videoId: String, position: Long, duration: Long) {
        prefs().edit().putLong("pos_$videoId", position).putLong("dur_$videoId", duration).apply()
    }

    fun videoPosition(videoId: String): Long = prefs().getLong("pos_$videoId", 0L)

    fun setPlayerZoom(mode: String) { prefs().edit().putString(KEY_ZOOM, mode).apply() }

    fun playerZoom(): String = prefs().getString(KEY_ZOOM, null) ?: "fit"

    fun setPlayerVolumePercent(percent: Float) { prefs().edit().putFloat(KEY_VOLUME, percent).apply() }

    /** Null until a volume has been saved, so the player keeps the system volume the first time. */
    fun playerVolumePercent(): Float? = prefs().takeIf { it.contains(KEY_VOLUME) }?.getFloat(KEY_VOLUME, 1f)
}
