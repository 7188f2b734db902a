/*
 * Rewrites a photo file in place for upload. It reads the kept EXIF tags and the image size first,
 * decodes the image at a power-of-two sample, and rotates, mirrors and scales it with one matrix.
 * It then overwrites the file as JPEG and writes the saved tags into the new file. The reads must
 * come before the overwrite, because opening the output stream empties the file.
 */
package app.soldaria.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File

/** Längste Kante eines Fotos für den Upload, in Pixeln. */
private const val UPLOAD_MAX_EDGE = 2560

/** EXIF-Angaben, die das Neukodieren überstehen: Aufnahmezeit mit Zeitzone und Ort. */
private val KEPT_TAGS = listOf(
    ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
    ExifInterface.TAG_OFFSET_TIME, ExifInterface.TAG_OFFSET_TIME_ORIGINAL, ExifInterface.TAG_OFFSET_TIME_DIGITIZED,
    ExifInterface.TAG_SUBSEC_TIME_ORIGINAL, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
    ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE,
    ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_TIMESTAMP,
)

/**
 * Bereitet ein Foto an Ort und Stelle für den Upload vor: aufrecht gedreht nach seiner
 * EXIF-Ausrichtung, auf höchstens [UPLOAD_MAX_EDGE] Pixel verkleinert, als JPEG. Aufnahmezeit und
 * GPS bleiben erhalten. Ein nicht dekodierbares Bild bleibt, wie es ist. Blockiert (Datei-Arbeit).
 */
fun preparePhotoForUpload(file: File) {
    val alt = ExifInterface(file)
    val tags = KEPT_TAGS.associateWith { alt.getAttribute(it) }
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    file.inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
    // Zweierpotenz beim Dekodieren spart Speicher; den Rest erledigt die Matrix.
    var sample = 1
    // The loop stops one halving before the long edge would drop below the limit, so the matrix
    // only ever shrinks. For 8000 px: 8000/2 = 4000 ≥ 2560 gives sample 2, then 8000/4 = 2000
    // stops. For 5000 px: 5000/2 = 2500 < 2560 keeps sample 1. An unreadable file reports a size
    // of -1 and ends with sample 1.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= UPLOAD_MAX_EDGE) sample *= 2
    val bild = file.inputStream().use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return
    // The scale is taken from the unrotated size, which has the same long edge. 4000 px gives
    // 2560/4000 = 0.64; an image already under the limit keeps 1, so nothing is enlarged.
    val scale = minOf(1f, UPLOAD_MAX_EDGE.toFloat() / maxOf(bild.width, bild.height))
    val matrix = Matrix().apply {
        postRotate(alt.rotationDegrees.toFloat())
        if (alt.isFlipped) postScale(-1f, 1f)
        postScale(scale, scale)
    }
    val fertig = Bitmap.createBitmap(bild, 0, 0, bild.width, bild.height, matrix, true)
    file.outputStream().use { fertig.compress(Bitmap.CompressFormat.JPEG, 88, it) }
    val neu = ExifInterface(file)
    // Tags that were absent stay absent. Orientation is not in KEPT_TAGS, so the new file adds no
    // rotation on top of the already upright pixels.
    tags.forEach { (tag, wert) -> if (wert != null) neu.setAttribute(tag, wert) }
    neu.saveAttributes()
}
