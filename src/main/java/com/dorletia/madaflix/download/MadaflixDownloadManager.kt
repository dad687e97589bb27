/*
 * Runs in-app video downloads over HttpURLConnection and keeps every item in one StateFlow list
 * that the UI observes and that is saved to shared preferences after each change. init must run
 * before anything that posts notifications, since they read the stored application context. start
 * adds an item and calls download, which launches doDownload to stream bytes into the file,
 * resuming with an HTTP Range header. pause and cancel change the status, then disconnect the
 * connection and cancel the job. Each progress or state change posts a notification whose buttons
 * broadcast back to DownloadActionReceiver.
 */
package com.dorletia.madaflix.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import com.dorletia.madaflix.R
import com.dorletia.madaflix.data.MadaflixApi
import com.dorletia.madaflix.data.VideoModel

import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object MadaflixDownloadManager {
    private const val CHANNEL_ID = "madaflix_downloads"
    private lateinit var appContext: Context
    /**
     * SupervisorJob keeps one failed download from cancelling the scope and the other downloads
     * with it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Running job and open connection per download id; the stop methods use both, and download
     * checks jobs so it does not start a second transfer.
     */
    private val jobs = mutableMapOf<String, Job>()
    private val connections = mutableMapOf<String, HttpURLConnection>()

    private val _items = MutableStateFlow<List<DownloadItem>>(emptyList())
    val items: StateFlow<List<DownloadItem>> = _items.asStateFlow()
    /**
     * Holds the last finished item until consumeCompletedEvent sets it back to null.
     */
    private val _completedEvent = MutableStateFlow<DownloadItem?>(null)
    val completedEvent: StateFlow<DownloadItem?> = _completedEvent.asStateFlow()
    fun consumeCompletedEvent() { _completedEvent.value = null }

    fun init(context: Context) {
        // Only the first call does any work, whatever context later calls pass.
        if (::appContext.isInitialized) return
        appContext = context.applicationContext
        createChannel()
        loadPersisted()
    }

    /**
     * Matches on video id, not download id, and returns the first match.
     */
    fun itemFor(videoId: String): DownloadItem? = _items.value.firstOrNull { it.videoId == videoId }

    fun start(video: VideoModel): DownloadItem {
        val existing = itemFor(video.id)
        if (existing != null) {
            // An existing item is returned as is; only a paused, failed or cancelled one is
            // restarted, while an active or completed one is left alone.
            if (existing.status == DownloadStatus.PAUSED || existing.status == DownloadStatus.FAILED || existing.status == DownloadStatus.CANCELLED) resume(existing.id)
            return existing
        }
        val url = video.videoUrl ?: error("URL vidéo invalide")
        // e.g. "Le Film: 2!" becomes "Le_Film_2"; accented letters are dropped too, and a title
        // with nothing left falls back to video_<id>.
        val safeName = video.title.replace(Regex("[^a-zA-Z0-9\\s_-]"), "").trim().replace(Regex("\\s+"), "_").ifBlank { "video_${video.id}" }
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Madaflix").apply { mkdirs() }
        val item = DownloadItem(
            id = "dl_${video.id}_${System.currentTimeMillis()}",
            videoId = video.id,
            title = video.title,
            url = url,
            thumbnailUrl = video.thumbnailUrl,
            filePath = File(dir, "$safeName.mp4").absolutePath,
            status = DownloadStatus.QUEUED,
            totalBytes = video.sizeBytes?.toLongOrNull() ?: 0L,
        )
        // New items go first, so the list is newest first.
        _items.update { listOf(item) + it }
        persist()
        download(item.id)
        return item
    }

    fun pause(id: String) {
        // The status is set first, so the read that the disconnect breaks is not taken for a
        // failure. Disconnecting unblocks a read stuck in the socket, which coroutine cancellation
        // alone does not interrupt.
        update(id) { it.copy(status = DownloadStatus.PAUSED, speedBytesPerSecond = 0L) }
        connections[id]?.disconnect(); connections.remove(id)
        jobs[id]?.cancel(); jobs.remove(id)
        // Replaces the progress notification with the paused one, which offers Resume and Delete.
        current(id)?.let { notifyItem(it) }
    }

    /**
     * Continues from the bytes already on disk, since doDownload reads the file length.
     */
    fun resume(id: String) = download(id)

    fun stop(id: String) = pause(id)

    fun cancel(id: String) {
        // The partial file is deleted and the count reset, so a later resume starts from byte
        // zero. As in pause, the status comes before the disconnect.
        update(id) { it.copy(status = DownloadStatus.CANCELLED, downloadedBytes = 0L, speedBytesPerSecond = 0L) }
        connections[id]?.disconnect(); connections.remove(id)
        jobs[id]?.cancel(); jobs.remove(id)
        current(id)?.let { File(it.filePath).delete() }
        current(id)?.let { notifyItem(it) }
    }

    /**
     * Unlike cancel, removes the item and its notification, so it cannot be resumed; any later
     * update for this id finds no item and does nothing.
     */
    fun delete(id: String) {
        connections[id]?.disconnect(); connections.remove(id)
        jobs[id]?.cancel(); jobs.remove(id)
        current(id)?.let { File(it.filePath).delete(); cancelNotification(it.id) }
        _items.update { it.filterNot { item -> item.id == id } }
        persist()
    }

    /**
     * Returns null when the file is gone; otherwise a content URI from the FileProvider registered
     * as the package name plus ".provider".
     */
    fun offlineUri(context: Context, item: DownloadItem): Uri? {
        val file = File(item.filePath)
        if (!file.exists()) return null
        return FileProvider.getUriForFile(context, context.packageName + ".provider", file)
    }

    /**
     * The read grant flag lets the chosen player open the content URI.
     */
    fun openOffline(context: Context, item: DownloadItem) {
        val uri = offlineUri(context, item) ?: return
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "video/mp4")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }, "Lire avec"))
    }

    /**
     * The catch marks FAILED only when the stop did not come from pause or cancel, whose
     * disconnect or job cancellation also throw here; finally drops the job entry so a later
     * resume can start.
     */
    private fun download(id: String) {
        val item = current(id) ?: return
        // A repeated resume while a job is active, or on a completed item, does nothing.
        if (jobs[id]?.isActive == true || item.status == DownloadStatus.COMPLETED) return
        update(id) { it.copy(status = DownloadStatus.DOWNLOADING, errorMessage = null) }
        jobs[id] = scope.launch {
            try { doDownload(id) } catch (e: Throwable) {
                if (current(id)?.status != DownloadStatus.PAUSED && current(id)?.status != DownloadStatus.CANCELLED) {
                    update(id) { it.copy(status = DownloadStatus.FAILED, speedBytesPerSecond = 0L, errorMessage = e.message ?: "Erreur téléchargement") }
                    current(id)?.let { notifyItem(it) }
                }
            } finally {
                jobs.remove(id)
                persist()
            }
        }
    }

    /**
     * Returns normally both at end of stream and when the loop sees PAUSED or CANCELLED.
     */
    private suspend fun doDownload(id: String) = withContext(Dispatchers.IO) {
        val start = current(id) ?: return@withContext
        val file = File(start.filePath).apply { parentFile?.mkdirs() }
        // The file length wins over the saved count because the Range offset must match the bytes
        // on disk; e.g. 3 MiB on disk sends "bytes=3145728-".
        var downloaded = if (file.exists()) file.length() else start.downloadedBytes
        val conn = (URL(start.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000; readTimeout = 45_000; instanceFollowRedirects = true
            // Identity encoding keeps Content-Length equal to the bytes written, which the total
            // and the Range offset rely on.
            setRequestProperty("Accept-Encoding", "identity"); setRequestProperty("Connection", "keep-alive")
            MadaflixApi.tokenFor(start.url)?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (downloaded > 0) setRequestProperty("Range", "bytes=$downloaded-")
            connect()
        }
        // Server ignored the range request: start over from scratch
        if (downloaded > 0L && conn.responseCode == HttpURLConnection.HTTP_OK) {
            downloaded = 0L; file.delete()
        }
        val contentLength = conn.getHeaderFieldLong("Content-Length", -1L)
        // A known total is kept; otherwise a ranged reply's Content-Length counts only the rest,
        // so 3 MiB on disk plus 7 MiB sent gives 10 MiB.
        val total = when {
            start.totalBytes > 0L -> start.totalBytes
            downloaded > 0L && contentLength > 0L -> downloaded + contentLength
            contentLength > 0L -> contentLength
            else -> 0L
        }
        update(id) { it.copy(status = DownloadStatus.DOWNLOADING, totalBytes = total, downloadedBytes = downloaded) }
        // From here on, pause and cancel can break a blocked read through this connection.
        connections[id] = conn
        val input = conn.inputStream.buffered(256 * 1024)
        val out = RandomAccessFile(file, "rw")
        // setLength trims anything past the resume point; after a 200 reply both are 0 and writing
        // restarts at byte zero.
        out.setLength(downloaded); out.seek(downloaded)
        val buffer = ByteArray(256 * 1024)
        var lastTime = System.currentTimeMillis(); var lastBytes = downloaded
        while (true) {
            // ensureActive catches a cancelled job, the status check a pause or cancel set from
            // another thread between chunks.
            ensureActive()
            if (current(id)?.status == DownloadStatus.PAUSED || current(id)?.status == DownloadStatus.CANCELLED) break
            val read = input.read(buffer); if (read == -1) break
            out.write(buffer, 0, read); downloaded += read
            val now = System.currentTimeMillis()
            // Progress and notifications refresh at most every 450 ms; e.g. 921,600 bytes in 450
            // ms gives 921,600 × 1000 / 450 = 2,048,000 bytes per second.
            if (now - lastTime >= 450) {
                val speed = ((downloaded - lastBytes) * 1000L) / max(1L, now - lastTime)
                update(id) { it.copy(downloadedBytes = downloaded, totalBytes = total, speedBytesPerSecond = speed) }
                current(id)?.let { notifyItem(it) }
                lastTime = now; lastBytes = downloaded
            }
        }
        out.close()
        input.close(); conn.disconnect(); connections.remove(id)
        // A break from pause or cancel reaches here without an exception, so this check keeps it
        // from being marked complete; with no known total both counters take the bytes actually
        // read.
        if (current(id)?.status != DownloadStatus.PAUSED && current(id)?.status != DownloadStatus.CANCELLED) {
            update(id) { it.copy(status = DownloadStatus.COMPLETED, downloadedBytes = if (total > 0) total else downloaded, totalBytes = if (total > 0) total else downloaded, speedBytesPerSecond = 0L) }
            current(id)?.let { notifyItem(it); _completedEvent.value = it }
        }
    }

    /**
     * Reads the latest snapshot, so each status check in the loop sees changes made by pause or
     * cancel.
     */
    private fun current(id: String) = _items.value.firstOrNull { it.id == id }
    /**
     * Stamps updatedAt on the matching item and saves the whole list, so every progress tick also
     * rewrites shared preferences.
     */
    private fun update(id: String, block: (DownloadItem) -> DownloadItem) {
        _items.update { list -> list.map { if (it.id == id) block(it).copy(updatedAt = System.currentTimeMillis()) else it } }
        persist()
    }

    /**
     * Channels exist only from Android 8.0; low importance keeps updates silent.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Téléchargements Madaflix", NotificationManager.IMPORTANCE_LOW))
        }
    }

    /**
     * One notification per item, keyed by the hash of its id, so each call replaces the last one;
     * buttons depend on status.
     */
    private fun notifyItem(item: DownloadItem) {
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val progress = (item.progress * 100).toInt()
        val content = when (item.status) {
            DownloadStatus.DOWNLOADING -> "$progress% • ${formatBytes(item.downloadedBytes)} / ${formatBytes(item.totalBytes)} • ${formatBytes(item.speedBytesPerSecond)}/s"
            DownloadStatus.PAUSED -> "En pause • $progress%"
            DownloadStatus.QUEUED -> "En attente"
            DownloadStatus.FAILED -> "Échec du téléchargement"
            DownloadStatus.COMPLETED -> "Téléchargement terminé"
            DownloadStatus.CANCELLED -> "Téléchargement annulé"
        }
        val title = when (item.status) {
            DownloadStatus.DOWNLOADING -> "Téléchargement en cours"
            DownloadStatus.PAUSED -> "Téléchargement en pause"
            DownloadStatus.QUEUED -> "Téléchargement en attente"
            DownloadStatus.COMPLETED -> "Téléchargement terminé"
            DownloadStatus.FAILED -> "Téléchargement échoué"
            DownloadStatus.CANCELLED -> "Téléchargement annulé"
        }
        // Ongoing only while downloading, so it cannot be swiped away then; the bar is
        // indeterminate when a running download has no known total.
        val b = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_madaflix)
            .setContentTitle(title)
            .setContentText(item.title)
            .setSubText("MadaFlix")
            .setStyle(NotificationCompat.BigTextStyle().bigText("${item.title}\n$content"))
            .setColor(Color.rgb(229, 9, 20))
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setOngoing(item.status == DownloadStatus.DOWNLOADING)
            .setProgress(100, progress, item.totalBytes <= 0L && item.status == DownloadStatus.DOWNLOADING)
        when (item.status) {
            DownloadStatus.DOWNLOADING, DownloadStatus.QUEUED -> {
                b.addAction(R.drawable.ic_notification_madaflix, "Pause", actionIntent("com.dorletia.madaflix.DOWNLOAD_PAUSE", item.id))
                b.addAction(R.drawable.ic_notification_madaflix, "Annuler", actionIntent("com.dorletia.madaflix.DOWNLOAD_CANCEL", item.id))
            }
            DownloadStatus.PAUSED, DownloadStatus.FAILED, DownloadStatus.CANCELLED -> {
                b.addAction(R.drawable.ic_notification_madaflix, "Reprendre", actionIntent("com.dorletia.madaflix.DOWNLOAD_RESUME", item.id))
                b.addAction(R.drawable.ic_notification_madaflix, "Supprimer", actionIntent("com.dorletia.madaflix.DOWNLOAD_DELETE", item.id))
            }
            DownloadStatus.COMPLETED -> {
                b.addAction(R.drawable.ic_notification_madaflix, "Supprimer", actionIntent("com.dorletia.madaflix.DOWNLOAD_DELETE", item.id))
            }
        }
        nm.notify(item.id.hashCode(), b.build())
    }

    /**
     * The request code mixes id and action so each button of each item gets its own PendingIntent;
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
     */
    private fun actionIntent(action: String, id: String): PendingIntent {
        val intent = Intent(appContext, DownloadActionReceiver::class.java).apply { this.action = action; putExtra("download_id", id) }
        return PendingIntent.getBroadcast(appContext, (id + action).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
    private fun cancelNotification(id: String) { (appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(id.hashCode()) }

    // One item per line, fields tab-separated and URI-encoded
    private fun persist() {
        // Saving waits for init; errorMessage, speed and updatedAt are not stored, so they reset
        // on reload.
        if (!::appContext.isInitialized) return
        // Uri.encode escapes tabs and newlines inside titles, so neither separator can appear
        // within a field.
        val text = _items.value.joinToString("\n") { item ->
            listOf(item.id, item.videoId, item.title, item.url, item.thumbnailUrl ?: "", item.filePath, item.status.name, item.totalBytes.toString(), item.downloadedBytes.toString())
                .joinToString("\t") { Uri.encode(it) }
        }
        appContext.getSharedPreferences("downloads", Context.MODE_PRIVATE).edit().putString("items", text).apply()
    }

    private fun loadPersisted() {
        val raw = appContext.getSharedPreferences("downloads", Context.MODE_PRIVATE).getString("items", "").orEmpty()
        // A line with too few fields, an unknown status or a bad number is dropped rather than
        // failing the whole load.
        val list = raw.lines().filter { it.isNotBlank() }.mapNotNull { line ->
            val p = line.split("\t").map { Uri.decode(it) }
            runCatching {
                val item = DownloadItem(p[0], p[1], p[2], p[3], p[4].ifBlank { null }, p[5], DownloadStatus.valueOf(p[6]), p[7].toLong(), p[8].toLong())
                // No job survives a restart, so items that were running or waiting come back
                // paused.
                if (item.status == DownloadStatus.DOWNLOADING || item.status == DownloadStatus.QUEUED) item.copy(status = DownloadStatus.PAUSED, speedBytesPerSecond = 0L) else item
            }.getOrNull()
        }
        _items.value = list
    }

}

/**
 * Uses 1024-based units with French labels: 1,572,864 bytes shows "1.5 Mo", zero or less "--";
 * String.format uses the default locale, so the decimal mark may be a comma.
 */
fun formatBytes(bytes: Long): String {
    if (bytes <= 0) return "--"
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    val gb = mb / 1024.0
    return when {
        gb >= 1 -> String.format("%.2f Go", gb)
        mb >= 1 -> String.format("%.1f Mo", mb)
        else -> String.format("%.0f Ko", kb)
    }
}
/**
 * Hours and minutes from an hour up, else mm:ss: 3725 gives "1h 02m", 75 gives "01:15", a negative
 * "--".
 */
fun formatEta(seconds: Long): String {
    if (seconds < 0) return "--"
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    return when {
        h > 0 -> String.format("%dh %02dm", h, m)
        else -> String.format("%02d:%02d", m, s)
    }
}
