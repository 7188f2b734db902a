package app.soldaria.gallery

import app.soldaria.R
import app.soldaria.camera.isOwnCapture
import app.soldaria.ui.UiText

/** Maximale Differenz zwischen Foto-Zeit und Eintrag, damit ein Foto als
 *  „zum Eintrag gehörig" gilt — in Millisekunden (0 = nur innerhalb von Start/Ende). */
const val TOLERANCE_MS: Long = 0

/** Ordner, die ausgeschlossen sind — auch bei Kamera-Hit.
 *  Deckt Screenshots, Messenger, Downloads und typische Apps ab. */
private val GESPERRTE_ORDNER = listOf(
    "screenshot", "whatsapp", "telegram", "signal", "threema", "download",
    "instagram", "facebook", "snapchat", "messenger",
)

/** Ordnernamen, die typisch für Smartphone-Kameras sind. */
private val KAMERA_ORDNER = listOf(
    "camera", "dcim", "kamera", "100andro", "open camera",
)

/** Erlaubte Bild-Endungen, lowercase, ohne Punkt. */
private val ERLAUBTE_ENDUNGEN = setOf("jpg", "jpeg", "png", "webp", "heic", "heif")

/** Erlaubte Video-Endungen, lowercase, ohne Punkt. */
private val ERLAUBTE_VIDEO_ENDUNGEN = setOf("mp4", "mov", "webm")

/**
 * Prüft, ob die Endung für Bilder bzw. Videos erlaubt ist.
 */
fun isExtensionAllowed(fileName: String, isVideo: Boolean = false): Boolean {
    // No dot yields an empty extension, which is never allowed; case is ignored, so "IMG.JPG"
    // passes.
    val ext = fileName.substringAfterLast('.', "").lowercase()
    return (if (isVideo) ERLAUBTE_VIDEO_ENDUNGEN else ERLAUBTE_ENDUNGEN).contains(ext)
}

/**
 * Prüft anhand des Ordnernamens, ob das Bild plausibel von einer Kamera stammt.
 * Gesperrte Ordner schlagen Kamera-Treffer.
 */
fun isCameraImage(folder: String?): Boolean {
    if (folder == null) return false
    val lower = folder.lowercase()
    // Blocked folders are checked first, so "DCIM/WhatsApp" is rejected even though it contains
    // "dcim". Matching is by substring, so "Downloads" is also caught.
    if (GESPERRTE_ORDNER.any { lower.contains(it) }) return false
    return KAMERA_ORDNER.any { lower.contains(it) }
}

/** Das erlaubte Suchfenster als Zeitspanne (Epoch-Millis). */
fun searchWindow(startMs: Long, endMs: Long): LongRange =
    (startMs - TOLERANCE_MS)..(endMs + TOLERANCE_MS)

/**
 * Filtert [bilder] auf plausible Kamera-Bilder im erlaubten Zeitfenster von
 * [startMs]..[endMs] und entfernt bereits bekannte Zeitstempel
 * (auf Sekunden gekürzt). Sortiert aufsteigend nach Datum.
 */
fun matchingImages(
    bilder: List<GalleryItem>,
    startMs: Long,
    endMs: Long,
    bekannteZeitenMs: Set<Long> = emptySet(),
): List<GalleryItem> {
    // With TOLERANCE_MS = 0 the window is exactly startMs..endMs, inclusive at both ends.
    val fenster = searchWindow(startMs, endMs)
    // Both sides are cut to whole seconds, so an item at 1_700_000_000_999 ms matches a known time
    // of 1_700_000_000_000 ms.
    val bekannt = bekannteZeitenMs.map { it / 1000 }.toSet()
    return bilder
        .filter { it.takenAtMs in fenster }
        .filter { isCameraImage(it.folder) }
        .filter { isExtensionAllowed(it.fileName, it.isVideo) }
        .filter { !isOwnCapture(it.fileName) } // eigene Kapseln nicht doppelt matchen
        .filter { it.takenAtMs / 1000 !in bekannt } // schon erfasste Bilder/Videos (Zeitstempel) überspringen
        .sortedBy { it.takenAtMs }
}

/** Meldung zur Nachbearbeitung; null bei 0 Funden.
 *  Foto-/ Video-/Mischformulierungen je nach [videos]-Anteil. */
fun backfillMessage(count: Int, automatisch: Boolean, videos: Int = 0): UiText? = when {
    count <= 0 -> null
    videos <= 0 -> UiText.Plural(
        if (automatisch) R.plurals.record_backfill_added_photos
        else R.plurals.record_backfill_found_photos,
        count,
    )
    // Only an all-video count gets the video wording. Any other positive videos value, including
    // one above count, gets the mixed wording.
    videos == count -> UiText.Plural(
        if (automatisch) R.plurals.record_backfill_added_videos
        else R.plurals.record_backfill_found_videos,
        count,
    )
    else -> UiText.Plural(
        if (automatisch) R.plurals.record_backfill_added_media
        else R.plurals.record_backfill_found_media,
        count,
    )
}
