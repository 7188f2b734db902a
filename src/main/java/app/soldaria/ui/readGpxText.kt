package app.soldaria.ui

import android.content.ContentResolver
import android.net.Uri

/**
 * Liest den Inhalt der GPX-Datei als UTF-8-Text. `null`, wenn sich die Quelle nicht
 * öffnen lässt.
 */
fun readGpxText(resolver: ContentResolver, gpxUri: Uri): String? =
    resolver.openInputStream(gpxUri)?.use { it.readBytes().toString(Charsets.UTF_8) }
