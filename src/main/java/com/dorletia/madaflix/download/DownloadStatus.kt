/*
 * Lists the six states a download item moves between.
 */
package com.dorletia.madaflix.download

enum class DownloadStatus {
    QUEUED,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    CANCELLED,
    FAILED
}
