/*
 * Finds gallery photos taken during a server tour and attaches them to it. findMatchingPhotos
 * loads the tour, queries the MediaStore for images whose DATE_TAKEN falls in the search window,
 * and passes them to matchingImages with the capture times already on the tour. uploadPhotos then
 * sends each chosen item in its own request and reports progress after each one.
 */
package app.soldaria.gallery

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore.Images
import androidx.core.content.ContextCompat
import app.soldaria.SoldariaApp
import app.soldaria.upload.AddMediaItem
import app.soldaria.upload.addMedia
import app.soldaria.upload.tourDetail
import java.time.Instant

/** Ob die Fotos der Galerie gelesen werden dürfen. */
fun canReadGallery(context: Context): Boolean = ContextCompat.checkSelfPermission(
    context,
    if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
    else Manifest.permission.READ_EXTERNAL_STORAGE,
) == PackageManager.PERMISSION_GRANTED

/**
 * Galeriefotos aus der Zeit der Server-Tour [tourId], ohne die schon an ihr hängenden.
 * Wirft, wenn Tour oder Galerie nicht zu lesen sind; leer, wenn nichts passt.
 */
suspend fun findMatchingPhotos(app: SoldariaApp, tourId: String): List<GalleryItem> {
    val tour = app.apiClient.tourDetail(tourId)
    // A tour without a start or an end has no time span to match, so nothing is searched.
    val start = tour.start?.toEpochMilli() ?: return emptyList()
    val end = tour.end?.toEpochMilli() ?: return emptyList()
    // Capture times of the tour's media as epoch milliseconds; a malformed timestamp makes
    // Instant.parse throw.
    val bekannt = tour.media.mapNotNull { m -> m.takenAtIso?.let { Instant.parse(it).toEpochMilli() } }.toSet()
    val fenster = searchWindow(start, end)
    val spalten = arrayOf(Images.Media._ID, Images.Media.DISPLAY_NAME, Images.Media.DATE_TAKEN, Images.Media.BUCKET_DISPLAY_NAME)
    // DATE_TAKEN is in epoch milliseconds, and BETWEEN includes both ends. The !! throws when the
    // resolver returns no cursor.
    val bilder = app.contentResolver.query(
        Images.Media.EXTERNAL_CONTENT_URI, spalten, "${Images.Media.DATE_TAKEN} BETWEEN ? AND ?",
        arrayOf(fenster.first.toString(), fenster.last.toString()), null,
    )!!.use { c ->
        generateSequence {
            // Columns are read by their position in spalten: id, name, date taken, folder.
            if (c.moveToNext()) GalleryItem(c.getLong(0), c.getString(1), c.getLong(2), folder = c.getString(3)) else null
        }.toList()
    }
    return matchingImages(bilder, start, end, bekannt)
}

/** Hängt [photos] einzeln an die Server-Tour und meldet nach jedem den Stand; liefert, wie viele ankamen. */
suspend fun uploadPhotos(
    app: SoldariaApp,
    tourId: String,
    photos: List<GalleryItem>,
    onProgress: (Int, Int) -> Unit,
): Int {
    var geschafft = 0
    photos.forEachIndexed { i, foto ->
        val eintrag = AddMediaItem(foto.fileName, Instant.ofEpochMilli(foto.takenAtMs).toString(), foto.anchor, foto.isVideo)
        // A failed request only lowers the count; the loop continues and onProgress still runs.
        // With three photos where the second fails, progress goes (1,3), (2,3), (3,3) and the
        // result is 2.
        if (runCatching { app.apiClient.addMedia(listOf(eintrag), tourId) }.isSuccess) geschafft++
        onProgress(i + 1, photos.size)
    }
    return geschafft
}
