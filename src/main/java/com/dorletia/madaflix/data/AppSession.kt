/*
 * Holds the signed-in token and user in memory, backed by private shared preferences that store
 * the user as JSON. init must run first, since prefs() reads the lateinit context; token() and
 * user() fall back to preferences when memory is null, and save and clear update both together
 * with synchronous commit.
 */
package com.dorletia.madaflix.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object AppSession {
    private const val PREFS = "madaflix_session"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER = "user"

    private var memoryToken: String? = null
    private var memoryUser: MadaflixUser? = null

    private val json = Json {
        // Stored JSON with fields the user type lacks still decodes instead of failing.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
        // A blank stored token counts as absent, so isLoggedIn returns false.
        memoryToken = prefs().getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
        memoryUser = prefs().getString(KEY_USER, null)?.let {
            // Corrupt or incompatible user JSON yields a null user rather than an exception.
            runCatching { json.decodeFromString<MadaflixUser>(it) }.getOrNull()
        }
    }

    private fun prefs(): SharedPreferences =
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun token(): String? = memoryToken ?: prefs().getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun user(): MadaflixUser? = memoryUser ?: prefs().getString(KEY_USER, null)?.let {
        runCatching { json.decodeFromString<MadaflixUser>(it) }.getOrNull()
    }

    fun isLoggedIn(): Boolean = token() != null

    fun save(token: String, user: MadaflixUser) {
        memoryToken = token
        memoryUser = user
        prefs().edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USER, json.encodeToString(user))
            .commit()
    }

    fun clear() {
        memoryToken = null
        memoryUser = null
        // Wipes every key in this preferences file, not only the token and user.
        prefs().edit().clear().commit()
    }
}
