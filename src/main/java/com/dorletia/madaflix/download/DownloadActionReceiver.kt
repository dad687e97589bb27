/*
 * Turns notification button broadcasts into pause, resume, cancel or delete calls on the download
 * manager, keyed by the download id extra.
 */
package com.dorletia.madaflix.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DownloadActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Loads saved items first in case the process started just for this broadcast; later calls
        // return at once.
        MadaflixDownloadManager.init(context)

        val id = intent.getStringExtra("download_id") ?: return

        when (intent.action) {
            "com.dorletia.madaflix.DOWNLOAD_PAUSE" -> MadaflixDownloadManager.pause(id)
            "com.dorletia.madaflix.DOWNLOAD_RESUME" -> MadaflixDownloadManager.resume(id)
            "com.dorletia.madaflix.DOWNLOAD_CANCEL" -> MadaflixDownloadManager.cancel(id)
            "com.dorletia.madaflix.DOWNLOAD_DELETE" -> MadaflixDownloadManager.delete(id)
        }
    }
}
