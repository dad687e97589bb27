package com.dorletia.madaflix.download

/**
 * Uses 1024-based units. 5242880 gives "5.0 Mo" (the decimal separator follows the default
 * locale). Zero or negative gives "--".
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
 * Seconds are dropped past one hour: 3725 gives "1h 02m" and 125 gives "02:05".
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
