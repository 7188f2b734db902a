package app.soldaria.camera

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Namenspräfix, an dem eigene Kopien im Kamera-Ordner erkannt werden. */
const val OWN_CAPTURE_PREFIX = "Soldaria_"

/**
 * Seconds resolution means two captures within the same second get the same display name.
 */
private val NAME_TIME = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")

/** Dateiname der Galerie-Kopie, aus dem Aufnahmezeitpunkt in Sekunden-Auflösung. */
fun galleryFileName(takenAtMs: Long, extension: String, zone: ZoneId = ZoneId.systemDefault()): String =
    "$OWN_CAPTURE_PREFIX${NAME_TIME.format(Instant.ofEpochMilli(takenAtMs).atZone(zone))}.$extension"

/** Erkennt eigene Kopien am Präfix, ohne Rücksicht auf Groß- und Kleinschreibung. */
fun isOwnCapture(fileName: String): Boolean = fileName.startsWith(OWN_CAPTURE_PREFIX, ignoreCase = true)

/**
 * Legt über MediaStore eine Kopie von [source] in DCIM/Camera an und meldet Erfolg. Bei einem Fehler
 * wird der angelegte Eintrag wieder entfernt und `false` geliefert.
 */
fun copyToGallery(context: Context, source: File, takenAtMs: Long, isVideo: Boolean): Boolean {
    val resolver = context.contentResolver
    val collection = if (isVideo) {
        MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    } else {
        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    }
    val values = ContentValues().apply {
        put(
            MediaStore.MediaColumns.DISPLAY_NAME,
            galleryFileName(takenAtMs, source.extension.ifEmpty { if (isVideo) "mp4" else "jpg" }),
        )
        put(MediaStore.MediaColumns.MIME_TYPE, if (isVideo) "video/mp4" else "image/jpeg")
        put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DCIM}/Camera")
        // Sortierdatum = Aufnahmezeitpunkt, nicht Kopierzeitpunkt.
        put(MediaStore.MediaColumns.DATE_TAKEN, takenAtMs)
        // The pending flag keeps the entry hidden from other apps until the bytes are written; it
        // is cleared after the copy.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val uri = runCatching { resolver.insert(collection, values) }
        .onFailure { Log.w("SoldariaGalerie", "Galerie-Eintrag nicht angelegt", it) }
        .getOrNull() ?: return false
    // Ab hier existiert ein halber Eintrag; jeder Fehlschlag muss ihn wieder aufräumen.
    return runCatching {
        // A null output stream raises an error, so the same cleanup path as a failed copy deletes
        // the entry.
        resolver.openOutputStream(uri)?.use { out -> source.inputStream().use { it.copyTo(out) } }
            ?: error("kein Ausgabestrom")
        // The entry only becomes visible after the full copy succeeded.
        resolver.update(
            uri,
            ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
            null,
            null,
        )
        true
    }.getOrElse {
        Log.w("SoldariaGalerie", "Kopie in die Galerie gescheitert", it)
        // Delete failures are swallowed so the caller always gets false rather than an exception.
        runCatching { resolver.delete(uri, null, null) }
        false
    }
}
