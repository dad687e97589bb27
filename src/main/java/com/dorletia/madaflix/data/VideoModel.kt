/*
 * Holds one video record decoded from snake_case JSON keys, with every field defaulted so absent
 * keys decode to empty or null. Two derived URLs each take the first non-null normalizeUrl result
 * from several alternative source fields.
 */
package com.dorletia.madaflix.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VideoModel(
    val id: String = "",
    val title: String = "",
    val description: String? = null,
    @SerialName("file_path") val filePath: String? = null,
    @SerialName("thumbnail_path") val thumbnailPath: String? = null,
    @SerialName("duration_seconds") val durationSeconds: String? = null,
    @SerialName("size_bytes") val sizeBytes: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("category_name") val categoryName: String? = null,
    @SerialName("file_url") val fileUrlRaw: String? = null,
    @SerialName("video_url") val videoUrlRaw: String? = null,
    @SerialName("thumbnail_url") val thumbnailUrlRaw: String? = null,
    @SerialName("thumb_url") val thumbUrlRaw: String? = null,
    @SerialName("image_url") val imageUrlRaw: String? = null
) {
    /**
     * Tries file_url, then video_url, then file_path. For example, if file_url normalizes to null
     * and video_url does not, the video_url result is returned.
     */
    val videoUrl: String?
        get() {
            return normalizeUrl(fileUrlRaw)
                ?: normalizeUrl(videoUrlRaw)
                ?: normalizeUrl(filePath)
        }

    /**
     * Same fallback order idea: thumbnail_url, thumb_url, image_url, then thumbnail_path. It has
     * no backing field, so it is recomputed on every access.
     */
    val thumbnailUrl: String?
        get() {
            return normalizeUrl(thumbnailUrlRaw)
                ?: normalizeUrl(thumbUrlRaw)
                ?: normalizeUrl(imageUrlRaw)
                ?: normalizeUrl(thumbnailPath)
        }
}
