package app.soldaria.ui

import android.content.ContentResolver
import android.net.Uri
import app.soldaria.camera.preparePhotoForUpload
import app.soldaria.importing.ImportLogic
import app.soldaria.importing.MediumMetadataReader
import app.soldaria.upload.ImportMedium
import app.soldaria.upload.TimeSpan
import java.io.File
import java.time.ZoneId

/**
 * Bereitet die frisch geholten Medien für den Server vor:
 *
 * 1. privat kopieren,
 * 2. Fotos für den Upload vorbereiten,
 * 3. EXIF lesen (nur Fotos),
 * 4. ein [ImportMedium] je kopiertes Medium.
 *
 * Medien ohne erkannten Typ, ohne Endung oder ohne lesbare Quelle werden übersprungen.
 * Die ID ergibt sich aus der Position in [medienUris].
 */
fun prepareImports(
    medienUris: List<Uri>,
    resolver: ContentResolver,
    model: ImportViewModel,
    tempFiles: MutableList<File>,
    span: TimeSpan,
    zone: ZoneId?,
): List<Vorbereitet> = buildList {
    medienUris.forEachIndexed { idx, uri ->
        val mime = resolver.getType(uri)
        val type = ImportLogic.mediaType(mime) ?: return@forEachIndexed
        val ext = ImportLogic.extension(mime) ?: return@forEachIndexed
        // Derived from idx, not from the number of media added, so skipped entries leave gaps in
        // the ids.
        val id = ImportLogic.mediumId(idx)
        // Lies in the cache directory; an existing file with the same id and extension is
        // overwritten.
        val file = File(model.app.cacheDir, "import-$id.$ext")
        resolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
        } ?: return@forEachIndexed
        // Recorded only after a successful copy; an unreadable source creates no file and adds no
        // entry.
        tempFiles += file
        if (type == "photo") preparePhotoForUpload(file)
        // EXIF erst nach dem Vorbereiten lesen; nur Fotos liefern Metadaten.
        val meta = if (type == "photo") {
            // Without a known zone, a stamp without its own offset is read in the device's zone.
            file.inputStream().use { MediumMetadataReader.read(it, zone ?: ZoneId.systemDefault()) }
        } else null
        add(
            Vorbereitet(
                medium = ImportMedium(
                    id = id,
                    type = type,
                    filename = "$id.$ext",
                    // Aufnahmezeit > Beginn der Spanne (die Kopie trägt nur die Zeit des Kopierens).
                    takenAtMs = meta?.takenAtMs ?: span.startMs,
                    lng = meta?.lng,
                    lat = meta?.lat,
                ),
                file = file,
            ),
        )
    }
}
