package com.dorletia.madaflix.download

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.dorletia.madaflix.data.MadaflixApi
import com.dorletia.madaflix.data.VideoModel

object DownloadHelper {



    /**
     * Returns the system download id. Throws IllegalStateException when the video has no URL.
     */
    fun enqueue(context: Context, video: VideoModel): Long {

        val url = video.videoUrl

            ?: error("URL vidéo invalide")



        // Nettoyage du titre :

        // - supprime les caractères hors [a-zA-Z0-9 _-]

        // - remplace les espaces par des _

        val safeTitle = video.title

            .replace(Regex("[^a-zA-Z0-9\\s_-]"), "")

            .trim()

            .replace(Regex("\\s+"), "_")



        // A title made only of stripped characters falls back to the id. For example, "!!!"
        // becomes "video_42", and "Été 2!" becomes "t_2".
        val fileName = if (safeTitle.isBlank()) {

            "video_${video.id}"

        } else {

            safeTitle

        }
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(video.title)
            .setDescription("Téléchargement Madaflix")

        // The bearer header is only sent when a session token exists and the URL is on the server
        // itself. Otherwise the request goes out without authorisation.
        MadaflixApi.tokenFor(url)?.let { token ->
            request.addRequestHeader(
                "Authorization",
                "Bearer $token"
            )
        }

        // Saved as Downloads/madaflix/<name>.mp4. Downloads are allowed on metered networks but
        // not while roaming.
        request
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "madaflix/$fileName.mp4"
            )
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)

        val manager =
            context.getSystemService(
                Context.DOWNLOAD_SERVICE
            ) as DownloadManager

        return manager.enqueue(request)
    }
}
