package com.dorletia.madaflix

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.dorletia.madaflix.data.AppSession
import com.dorletia.madaflix.data.MadaflixApi
import com.dorletia.madaflix.data.MadaflixRepository
import com.dorletia.madaflix.ui.VideosViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 9 and the failures that jobs 2 to 4 show. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestSupport.freshStart()

    @Test fun callsCarryTheSessionTokenUntilLogout() = runBlocking {
        val repo = loginDemo()
        assertEquals("Compte Démo", repo.me().displayName)
        assertEquals(listOf("Films malgaches", "Séries", "Documentaires"), repo.refreshCategories().map { it.name })
        val videos = repo.refreshVideos("films")
        assertEquals(listOf("101", "102"), videos.map { it.id })
        assertEquals("${TestSupport.base}/media/101.mp4", videos[0].videoUrl)
        repo.logout()
        assertEquals("Session invalide", runCatching { repo.me() }.exceptionOrNull()?.message)
    }

    @Test fun failuresCarryAMessage() = runBlocking {
        val repo = loginDemo()
        assertEquals("Catégorie introuvable", runCatching { repo.refreshVideos("inconnue") }.exceptionOrNull()?.message)
        val offline = MadaflixRepository(MadaflixApi("http://127.0.0.1:1"))
        assertEquals("Serveur injoignable", runCatching { offline.refreshCategories() }.exceptionOrNull()?.message)
    }

    @Test fun lateAnswerForAnEarlierCategoryDoesNotReplaceTheNewerOne() {
        val series = runBlocking { loginDemo().videos("series") }
        val model = VideosViewModel()
        val films = model.load("films")
        model.load("series")
        waitFor { shadowOf(Looper.getMainLooper()).idle(); films.isCompleted }
        assertEquals("series", model.state.value.categoryId)
        assertEquals(series, model.state.value.videos)
    }

    @Test fun categoriesScreenShowsTheFailure() {
        loginDemo()
        AppSession.save("jeton-perime", AppSession.user()!!)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Session invalide")
            assertTrue(AppSession.isLoggedIn())
        }
    }
}
