package com.dorletia.madaflix.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the snake_case JSON keys, so renaming properties leaves the wire format
 * unchanged.
 */
@Serializable
data class DeviceInfo(
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String,
    val manufacturer: String,
    val model: String,
    @SerialName("os_version") val osVersion: String,
    @SerialName("app_version") val appVersion: String,
)

// The server records the login's device as the user's linked_device.
typealias LinkedDevice = DeviceInfo
