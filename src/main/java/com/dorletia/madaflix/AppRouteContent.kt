/*
 * Decides which screen to show from a string route held in shared mutable state, and lets each
 * screen change that route to move the user on. Screen callbacks move the route from login to
 * main, from a Series category to videos, from a download to a player route, and from settings
 * logout back to login. The player route carries its video id, source and title inside the string,
 * so the Downloads branch encodes them and the player branch decodes them. Tab, selected category
 * and dark-theme flag are also shared state, read here and written by screen callbacks.
 */
package com.dorletia.madaflix

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dorletia.madaflix.data.AppCategory
import com.dorletia.madaflix.data.AppPreferences
import com.dorletia.madaflix.data.AppSession
import com.dorletia.madaflix.download.MadaflixDownloadManager
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal class AppRouteContent(
    private val selectTab: (MainTab) -> Unit,
    private val route: MutableState<String>,
    private val selectedCategory: MutableState<AppCategory?>,
    private val tab: MutableState<MainTab>,
    private val context: Context,
    private val darkTheme: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Branches are checked top to bottom, so exact matches and the player prefix are handled
        // before the shell, and any other route value ends in the tabbed shell.
        when {
            route.value == "splash" -> {
                MadaflixSplashScreen()
            }

            route.value == "login" -> {
                LoginScreen(onLoginSuccess = { route.value = "main" })
            }

            // Route format: player:<videoId>:<url-encoded source>:<url-encoded title>
            route.value.startsWith("player:") -> {
                val payload = route.value.removePrefix("player:")
                // Example: "player:42:file%3A%2F%2Fx:My+Title" gives id "42", encoded source
                // "file%3A%2F%2Fx" and encoded title "My+Title", which decodes to "My Title". The
                // encoded parts hold no raw colons because URLEncoder turns ":" into "%3A", so
                // splitting at the first two colons works. With no colon, the id and title become
                // null and the whole payload is used as the source.
                val videoId = payload.substringBefore(":", "")
                val afterId = payload.substringAfter(":", payload)
                val encodedUrl = afterId.substringBefore(":", afterId)
                val encodedTitle = afterId.substringAfter(":", "")
                VideoPlayerScaffold(
                    videoId = videoId.ifBlank { null },
                    videoUrl = URLDecoder.decode(encodedUrl, StandardCharsets.UTF_8.toString()),
                    title = URLDecoder.decode(encodedTitle, StandardCharsets.UTF_8.toString()).ifBlank { null },
                    onBack = { route.value = "videos" }
                )
            }

            // The videos route needs a selected category; if the category is null, control falls
            // through to the tabbed shell.
            route.value == "videos" && selectedCategory.value != null -> {
                AppShell(
                    selectedTab = tab.value,
                    onTabSelected = selectTab,
                    content = VideosContent(
                        selectedCategory = selectedCategory,
                        context = context,
                        route = route
                    )
                )
            }

            else -> {
                AppShell(
                    selectedTab = tab.value,
                    onTabSelected = selectTab
                ) { padding ->
                    when (tab.value) {
                        MainTab.Series -> HomeScreen(
                            modifier = Modifier.padding(padding),
                            onCategoryClick = { category ->
                                selectedCategory.value = category
                                route.value = "videos"
                            }
                        )

                        // Playback prefers the download manager's offline URI and falls back to
                        // the item's stored file path when that URI is null.
                        MainTab.Downloads -> DownloadsScreen(
                            modifier = Modifier.padding(padding),
                            onVideoClick = { item ->
                                val playbackSource = MadaflixDownloadManager
                                    .offlineUri(context, item)
                                    ?.toString()
                                    ?: item.filePath
                                val encodedUrl = URLEncoder.encode(
                                    playbackSource,
                                    StandardCharsets.UTF_8.toString()
                                )
                                val encodedTitle = URLEncoder.encode(
                                    item.title,
                                    StandardCharsets.UTF_8.toString()
                                )
                                route.value = "player:${item.videoId}:$encodedUrl:$encodedTitle"
                            }
                        )

                        // The dark-theme toggle updates the shared state at once and also saves
                        // the choice through AppPreferences. Logout clears the session before it
                        // sends the route back to login.
                        MainTab.Settings -> SettingsScreen(
                            modifier = Modifier.padding(padding),
                            darkThemeEnabled = darkTheme.value,
                            onDarkThemeChange = { enabled ->
                                darkTheme.value = enabled
                                AppPreferences.setDarkTheme(enabled)
                            },
                            onLogout = {
                                AppSession.clear()
                                route.value = "login"
                            }
                        )
                    }
                }
            }
        }
    }
}
