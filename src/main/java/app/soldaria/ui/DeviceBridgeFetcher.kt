package app.soldaria.ui

import android.webkit.WebResourceResponse

import app.soldaria.SoldariaApp
import app.soldaria.data.TourStatus
import app.soldaria.recording.Interruptions
import app.soldaria.recording.RecordingState

import java.io.File
import java.io.FileInputStream

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject

/**
 * Der Aufbau des [WebFetcher]s der App, mit den server-freien Geräte-Fallbacks für Cover und
 * Tour-Einträge.
 */
fun appWebFetcher(app: SoldariaApp): WebFetcher = WebFetcher(
    app.serverUrl(),
    app.webCache,
    { url -> deviceCover(app, url) },
    { deviceTourEntries(app) },
)

/**
 * Die Touren auf dem Gerät als Listeneinträge, neueste zuerst. Liest direkt aus dem Repository;
 * bei einem Fehler bleibt die Liste leer.
 */
private fun deviceTourEntries(app: SoldariaApp): List<JsonObject> = runCatching {
    runBlocking {
        // Read once for the whole list. When nothing is recording this is null, so every tour
        // still marked RECORDING gets a fate.
        val aufnahme = RecordingState.current.value?.tourId
        app.repository.allTours().first()
            .sortedByDescending { tour -> tour.startMs }
            .mapNotNull { tour ->
                val hatCover = coverFile(app, tour.id) != null
                // Eine noch als Aufnahme geführte Tour, die nicht die laufende ist, bekommt ihr
                // Unterbrechungs-Schicksal mit.
                val fate = if (tour.status == TourStatus.RECORDING && tour.id != aufnahme) {
                    Interruptions.fate(app, tour)
                } else null
                deviceTourEntry(tour, hatCover, fate)
            }
    }
}.getOrElse { emptyList() }

/** Server-freies Cover einer Tour — die Datei des letzten Mediums der Tour. */
private fun deviceCover(app: SoldariaApp, url: String): WebResourceResponse? {
    // A URL outside the server URL gives an empty path, so the prefix check below returns null.
    val pfad = url.substringAfter(app.serverUrl(), "")
    if (!pfad.startsWith(DEVICE_COVER_PATH)) return null
    // The query is dropped: ".../cover/t1?v=2" yields tour id "t1".
    val tourId = pfad.removePrefix(DEVICE_COVER_PATH).substringBefore('?')
    // A tour without a cover file still gets a non-null image/jpeg response, just with no body.
    val datei = coverFile(app, tourId) ?: return WebResourceResponse("image/jpeg", null, null)
    // If opening the file fails, null is returned.
    return runCatching { WebResourceResponse("image/jpeg", null, FileInputStream(datei)) }.getOrNull()
}

/** Die Datei des letzten Mediums der Tour auf der Platte — gemeinsam fuer das Listen- und das Einzel-Cover. */
private fun coverFile(app: SoldariaApp, tourId: String): File? = runCatching {
    runBlocking {
        app.repository.mediaFlow(tourId).first().lastOrNull()
            ?.let { app.repository.mediumFile(it) }?.takeIf { it.isFile }
    }
}.getOrNull()
