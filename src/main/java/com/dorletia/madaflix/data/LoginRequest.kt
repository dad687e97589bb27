/*
 * Login request body that carries credentials plus device info, serialized with
 * kotlinx.serialization.
 */
package com.dorletia.madaflix.data

import kotlinx.serialization.Serializable

/**
 * All three fields are required because none has a default value.
 */
@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    val device: DeviceInfo,
)
