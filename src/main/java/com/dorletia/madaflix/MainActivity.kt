/*
 * Hosts the whole Compose UI and holds the app-wide navigation state. The three singletons are
 * initialised before setContent because the first composition already reads
 * AppPreferences.darkTheme(), and after the splash it reads AppSession.isLoggedIn(). Route, tab,
 * selected category and theme are remembered here and passed as MutableState to AppRouteContent,
 * which is built and invoked on every recomposition.
 */
package com.dorletia.madaflix

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dorletia.madaflix.data.AppCategory
import com.dorletia.madaflix.data.AppPreferences
import com.dorletia.madaflix.data.AppSession
import com.dorletia.madaflix.download.MadaflixDownloadManager
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppSession.init(this)
        AppPreferences.init(this)
        MadaflixDownloadManager.init(this)
        setContent {
            val route = remember { mutableStateOf("splash") }
            val tab = remember { mutableStateOf(MainTab.Series) }
            val selectedCategory = remember { mutableStateOf<AppCategory?>(null) }
            val darkTheme = remember { mutableStateOf(AppPreferences.darkTheme()) }
            // Runs once: holds the "splash" route for 1200 ms, then picks "main" or "login" from
            // the stored session.
            LaunchedEffect(Unit) {
                delay(1200)
                route.value = if (AppSession.isLoggedIn()) "main" else "login"
            }
            val done by MadaflixDownloadManager.completedEvent.collectAsState()
            // Restarts whenever the completion event changes. A non-null event shows a short toast
            // with its title, and consumeCompletedEvent is then called.
            LaunchedEffect(done) {
                done?.let {
                    Toast.makeText(this@MainActivity, "Téléchargement terminé : ${it.title}", Toast.LENGTH_SHORT).show()
                    MadaflixDownloadManager.consumeCompletedEvent()
                }
            }
            MadaflixTheme(darkTheme.value) {
                Surface(Modifier.fillMaxSize()) {
                    // selectTab also forces the "main" route, so choosing a tab from any other
                    // route returns to the tab screens.
                    AppRouteContent(
                        selectTab = { tab.value = it; route.value = "main" },
                        route = route, selectedCategory = selectedCategory, tab = tab,
                        context = this, darkTheme = darkTheme
                    )()
                }
            }
        }
    }
}
