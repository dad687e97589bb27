package com.dorletia.madaflix

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorletia.madaflix.data.AppSession
import com.dorletia.madaflix.data.VideoModel
import com.dorletia.madaflix.download.DownloadHelper
import com.dorletia.madaflix.download.DownloadStatus
import com.dorletia.madaflix.download.MadaflixDownloadManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/** Jobs 6, 7 and 10 against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val manager = MadaflixDownloadManager

    @Before fun setUp() = TestSupport.freshStart()

    private fun item() = manager.items.value.single()

    /** Taps a button of the item's notification, as the user would. */
    private fun tapNotification(action: String) {
        val nm = shadowOf(context.getSystemService(NotificationManager::class.java))
        waitFor { nm.allNotifications.singleOrNull()?.actions?.any { it.title == action } == true }
        nm.allNotifications.single().actions.single { it.title == action }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun downloadFromVideosCompletesAndPlaysFromDownloadsTab() {
        loginDemo()
        // Robolectric keeps the public Download folder outside its external storage root; a device does not.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Films malgaches")
            compose.onNodeWithText("Films malgaches").performClick()
            compose.waitForText("Le Voyage à Antsirabe")
            compose.onAllNodes(androidx.compose.ui.test.hasText("Télécharger"))[0].performClick()
            waitFor { item().status == DownloadStatus.COMPLETED }
            assertArrayEquals(served(item().url), File(item().filePath).readBytes())
            compose.waitUntil(5_000) { manager.completedEvent.value == null }
            assertEquals("Téléchargement terminé : Le Voyage à Antsirabe", ShadowToast.getTextOfLatestToast())
            compose.onNodeWithText("Téléchargé").assertExists()
            compose.onNodeWithText("Téléchargements").performClick()
            compose.onNodeWithText("Gestionnaire de téléchargement").assertExists()
            compose.onNodeWithText("1.4 Mo / 1.4 Mo").assertExists()
            compose.onNodeWithText("Lire", substring = false).performClick()
            compose.waitForText("Le Voyage à Antsirabe")
            compose.onNodeWithContentDescription("Plein écran").assertExists()
        }
    }

    @Test fun pauseResumeAndRestartKeepTheServedBytes() = runBlocking {
        val video = loginDemo().videos("docs")[0]
        manager.init(context)
        val id = manager.start(video).id
        waitFor { item().downloadedBytes > 0 }
        val running = TestSupport.jobOf(id)
        tapNotification("Pause")
        assertEquals(DownloadStatus.PAUSED, item().status)
        assertTrue(File(item().filePath).length() < video.sizeBytes!!.toLong())
        // A user's next tap comes after the paused job has ended.
        running.join()
        tapNotification("Reprendre")
        // A new process finds the download saved as it was running, and shows it paused.
        val prefs = context.getSharedPreferences("downloads", Context.MODE_PRIVATE)
        val saved = prefs.getString("items", null)
        TestSupport.freshStart()
        prefs.edit().putString("items", saved).commit()
        manager.init(context)
        assertEquals(DownloadStatus.PAUSED, item().status)
        manager.resume(id)
        waitFor { item().status == DownloadStatus.COMPLETED }
        assertArrayEquals(served(video.videoUrl!!), File(item().filePath).readBytes())
    }

    @Test fun cancelRemovesThePartialFileAndDeleteTheItem() = runBlocking {
        val video = loginDemo().videos("films")[0]
        manager.init(context)
        val item = manager.start(video)
        waitFor { item().downloadedBytes > 0 }
        tapNotification("Annuler")
        assertEquals(DownloadStatus.CANCELLED, item().status)
        assertFalse(File(item.filePath).exists())
        tapNotification("Supprimer")
        assertTrue(manager.items.value.isEmpty())
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test fun systemDownloadCarriesTitleTokenAndDestination() {
        loginDemo()
        val video = VideoModel(id = "7", title = "Été 2!", fileUrlRaw = "${TestSupport.base}/media/7.mp4")
        val request = shadowOf(context.getSystemService(DownloadManager::class.java)).getRequest(DownloadHelper.enqueue(context, video))
        assertEquals("Été 2!", shadowOf(request).title)
        assertTrue(shadowOf(request).requestHeaders.any { it.first == "Authorization" && it.second == "Bearer ${AppSession.token()}" })
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "madaflix/t_2.mp4").path, shadowOf(request).destination.path)
        // A URL on another host gets no token.
        val foreign = shadowOf(context.getSystemService(DownloadManager::class.java)).getRequest(DownloadHelper.enqueue(context, VideoModel(id = "9", fileUrlRaw = "https://cdn.example/9.mp4")))
        assertTrue(shadowOf(foreign).requestHeaders.none { it.first == "Authorization" })
        assertEquals("URL vidéo invalide", runCatching { DownloadHelper.enqueue(context, VideoModel(id = "8")) }.exceptionOrNull()?.message)
        assertNull(MadaflixDownloadManager.itemFor("8"))
    }
}
