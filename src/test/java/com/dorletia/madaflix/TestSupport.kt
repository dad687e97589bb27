package com.dorletia.madaflix

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.dorletia.madaflix.data.MadaflixRepository
import com.dorletia.madaflix.download.MadaflixDownloadManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dorletia.madaflix.data.AppPreferences
import com.dorletia.madaflix.data.AppSession
import com.dorletia.madaflix.data.DeviceInfo
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow

/** Starts the server stand-in once per JVM and resets the app's singletons as a new process would. */
object TestSupport {
    val port = System.getProperty("madaflix.port", "8765").toInt()
    val base = "http://127.0.0.1:$port"

    fun freshStart() {
        if (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            val server = ProcessBuilder("python3", "stubs/server.py", "$port").redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
            server.inputStream.bufferedReader().readLine()
        }
        val manager = MadaflixDownloadManager::class.java
        // A new process has no running download: their connections and jobs die with the old one.
        // The jobs are taken first, since a job leaves the map before its last write.
        val jobs = (field(manager, "jobs").get(null) as MutableMap<*, Job>).values.toList()
        (field(manager, "connections").get(null) as MutableMap<*, HttpURLConnection>).values.toList().forEach { it.disconnect() }
        runBlocking { jobs.forEach { it.cancelAndJoin() } }
        field(manager, "appContext").set(null, null)
        (field(manager, "_items").get(null) as MutableStateFlow<List<Any>>).value = emptyList()
        field(MadaflixRepository::class.java, "cachedCategories").set(null, emptyList<Any>())
        (field(MadaflixRepository::class.java, "cachedVideos").get(null) as MutableMap<*, *>).clear()
    }

    /** The download job now running for [id]. */
    fun jobOf(id: String) = (field(MadaflixDownloadManager::class.java, "jobs").get(null) as Map<String, Job>).getValue(id)

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
}

/** Logs in through the app's repository, as the login screen does. */
fun loginDemo(): MadaflixRepository {
    val context = ApplicationProvider.getApplicationContext<Context>()
    AppSession.init(context); AppPreferences.init(context)
    return MadaflixRepository().also { repo ->
        runBlocking { repo.login("demo", "madaflix123", DeviceInfo("id", "Test", "Robolectric", "robolectric", "Android 15", "1.0")) }
    }
}

/** The bytes the stand-in serves at [url]. */
fun served(url: String): ByteArray = (URL(url).openConnection() as HttpURLConnection).run {
    setRequestProperty("Authorization", "Bearer ${AppSession.token()}"); inputStream.use { it.readBytes() }
}

fun waitFor(timeout: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeout
    while (!condition()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
}

fun ComposeTestRule.waitForText(text: String, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
