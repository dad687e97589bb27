package com.dorletia.madaflix

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.test.core.app.ActivityScenario
import com.dorletia.madaflix.data.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5: the player opened from a category's video. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestSupport.freshStart()

    private fun barsVisible(activity: Activity) =
        ViewCompat.getRootWindowInsets(activity.window.decorView)!!.isVisible(WindowInsetsCompat.Type.statusBars())

    @Test fun playerStartsAtSavedPositionTogglesAndSavesOnLeaving() {
        loginDemo()
        AppPreferences.setVideoPosition("101", 4_000, 0)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Films malgaches")
            compose.onNodeWithText("Films malgaches").performClick()
            compose.waitForText("Le Voyage à Antsirabe")
            compose.onAllNodesWithText("Lire")[0].performClick()
            compose.onNodeWithContentDescription("Zoom").performClick()
            compose.onNodeWithContentDescription("Plein écran").performClick()
            compose.onNodeWithContentDescription("Passer en paysage").performClick()
            compose.waitForIdle()
            scenario.onActivity {
                assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, it.requestedOrientation)
                assertFalse(barsVisible(it))
            }
            compose.onNodeWithContentDescription("Retour").performClick()
            compose.waitForText("Rechercher une vidéo")
            assertEquals(4_000L, AppPreferences.videoPosition("101"))
            assertEquals("zoom", AppPreferences.playerZoom())
            scenario.onActivity {
                assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, it.requestedOrientation)
                assertTrue(barsVisible(it))
            }
        }
    }

    @Test fun playerWithoutVideoIdSavesNoPosition() {
        loginDemo()
        val shown = mutableStateOf(true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity {
                it.setContent { if (shown.value) VideoPlayerScaffold(null, "${TestSupport.base}/media/101.mp4", null) {} }
            }
            compose.onNodeWithText("Madaflix").assertExists()
            shown.value = false
            compose.waitForIdle()
            scenario.onActivity { a ->
                assertTrue(a.getSharedPreferences("madaflix_prefs", Context.MODE_PRIVATE).all.keys.none { it.startsWith("pos_") })
            }
            assertEquals("fit", AppPreferences.playerZoom())
        }
    }
}
