/*
 * Holds one download's identity, file path, status and byte counters, and derives progress, bytes
 * left, time left and playability from them.
 */
package com.dorletia.madaflix.download

import java.io.File

data class DownloadItem(
    val id: String,
    val videoId: String,
    val title: String,
    val url: String,
    val thumbnailUrl: String? = null,
    val filePath: String,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val totalBytes: Long = 0L,
    val downloadedBytes: Long = 0L,
    val speedBytesPerSecond: Long = 0L,
    val errorMessage: String? = null,
    val updatedAt: Long = System.currentTimeMillis()
) {
    val progress: Float
        get() = if (totalBytes > 0L) {
            (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
        } else 0f

    val remainingBytes: Long
        get() = (totalBytes - downloadedBytes).coerceAtLeast(0L)

    /**
     * Gives -1 when speed is zero or unknown, which formatEta shows as "--"; e.g. 50,000,000 bytes
     * left at 5,000,000 per second gives 10.
     */
    val etaSeconds: Long
        get() = when {
            speedBytesPerSecond <= 0L -> -1L
            else -> remainingBytes / speedBytesPerSecond
        }

    val canPlay: Boolean
        get() = status == DownloadStatus.COMPLETED && File(filePath).exists()
}
