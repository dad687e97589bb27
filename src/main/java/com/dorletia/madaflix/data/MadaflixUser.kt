package com.dorletia.madaflix.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ============================================================
// User & auth
// ============================================================

@Serializable
data class MadaflixUser(
    val id: String = "",
    val username: String = "",
    @SerialName("display_name") val displayName: String = "",
    val role: String = "member",
    @SerialName("allowed_series") val allowedSeries: List<String> = emptyList(),
    @SerialName("linked_device") val linkedDevice: LinkedDevice? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null
)
