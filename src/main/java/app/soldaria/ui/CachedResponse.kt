package app.soldaria.ui

import java.io.File

/** Eine lokale Antwort: Datei, MIME-Typ, Kodierung und Header. */
data class CachedResponse(
    val body: File,
    val mimeType: String,
    val encoding: String?,
    val headers: Map<String, String> = emptyMap(),
)
