package com.dorletia.madaflix.data

import kotlinx.serialization.Serializable

/**
 * Respuesta de login.
 * Todos los campos son opcionales; si faltan toman su valor por defecto.
 */
@Serializable
data class LoginResponse(
    val ok: Boolean = false,
    val token: String? = null,
    val user: MadaflixUser? = null,
    val message: String? = null,
)
