package com.dorletia.madaflix

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.dorletia.madaflix.data.MadaflixRepository
import com.dorletia.madaflix.download.MadaflixDownloadManager
import java.net.Socket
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
        field(MadaflixDownloadManager::class.java, "appContext").set(null, null)
        (field(MadaflixDownloadManager::class.java, "_items").get(null) as MutableStateFlow<List<Any>>).value = emptyList()
        field(MadaflixRepository::class.java, "cachedCategories").set(null, emptyList<Any>())
        (field(MadaflixRepository::class.java, "cachedVideos").get(null) as MutableMap<*, *>).clear()
    }

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
}

fun ComposeTestRule.waitForText(text: String, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
