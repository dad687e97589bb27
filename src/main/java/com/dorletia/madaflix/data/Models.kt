package com.dorletia.madaflix.data

// Resolves relative URLs like "/http://..." into properly-formed external-host URLs.
// Also turns other relative paths into full URLs on the default host.
fun normalizeUrl(value: String?): String? {
    // Blank input yields null, never a bare default-host URL.
    if (value == null || value.isBlank()) return null
    val trimmed = value.trim()
    // "/http://host/path" or "/https://..." → strip the leading slash
    val fixed = if (trimmed.startsWith("/http://") || trimmed.startsWith("/https://")) trimmed.drop(1) else trimmed
    return if (fixed.startsWith("http://") || fixed.startsWith("https://")) fixed
    else if (fixed.startsWith("/")) "https://streaming.example$fixed"
    else "https://streaming.example/$fixed"
}
