package app.soldaria.importing

import androidx.exifinterface.media.ExifInterface

import java.io.InputStream
import java.time.ZoneId

/**
 * Liest den Stempel und seinen Ort aus dem EXIF eines Mediums. Bytes rein, Wert raus.
 *
 * Jeder Fehler beim Lesen ergibt ein leeres Ergebnis.
 */
object MediumMetadataReader {
    /**
     * Liest Aufnahmezeit und Standort aus dem EXIF.
     *
     * @param input der geöffnete Medienstrom
     * @param zone die örtliche Zeitzone für einen Stempel ohne eigene Angabe
     */
    fun read(input: InputStream, zone: ZoneId): MediumMetadata = runCatching {
        // Any exception from here to the result, including an unreadable stream, is caught and
        // yields all nulls.
        val exif = ExifInterface(input)
        // The GPS time is read once and passed to both time attempts.
        val gpsDateTime = exif.gpsDateTime
        // Erst die Originalzeit, sonst die Dateizeit; die GPS-Zeit geht jeweils mit.
        val taken = ExifTime.takenAtMs(
                exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL),
                exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL),
                gpsDateTime,
                zone,
            )
            ?: ExifTime.takenAtMs(
                exif.getAttribute(ExifInterface.TAG_DATETIME),
                exif.getAttribute(ExifInterface.TAG_OFFSET_TIME),
                gpsDateTime,
                zone,
            )
        // Index 0 is latitude and index 1 is longitude. Without a position, both are null.
        val (lat, lng) = exif.latLong?.let { it[0] to it[1] } ?: (null to null)
        MediumMetadata(taken, lat, lng)
    }.getOrElse {
        // Unlesbares Medium: leeres Ergebnis.
        MediumMetadata(null, null, null)
    }
}
