/*
 * Merges local and server tours into one list, with at most one row per uploaded server id,
 * running recordings first and then newest first.
 */
package app.soldaria.ui

import app.soldaria.data.TourEntity
import app.soldaria.data.TourStatus
import app.soldaria.upload.ServerTour
import java.time.Instant

/**
 * Lokale Touren mit hochgeladenen Server-Touren zusammenführen:
 * ein hochgeladener lokaler Eintrag weicht der Serverzeile; laufende lokale bleiben immer oben.
 */
fun mergeTours(lokale: List<TourEntity>, vomServer: List<ServerTour>): List<TourEntry> {
    // Hochgeladene lokale Touren weichen der Serverzeile mit ihrer Server-ID; eine Serverzeile, deren
    // lokale Tour noch nicht als hochgeladen gilt, weicht dagegen der lokalen Zeile.
    val uploaded =
        lokale.filter { it.status == TourStatus.UPLOADED }.mapNotNull { it.serverId }.toSet()
    // IDs of not-yet-uploaded local tours; server rows with these IDs are dropped so the local row
    // shows.
    val localInProgress =
        lokale.filter { it.status != TourStatus.UPLOADED }.mapNotNull { it.serverId }.toSet()
    // Each entry is paired with its sort time: startMs for a local tour, the parsed createdAt for
    // a server row.
    val entries = buildList {
        // Local tours without a server ID always stay, because the uploaded set holds no null.
        lokale.filter { it.serverId !in uploaded }
            .forEach { add(it.startMs to TourEntry.Local(it)) }
        // Example: a local tour with serverId s1 that is not yet UPLOADED hides server row s1;
        // once it is UPLOADED, the local row drops out and s1 shows.
        vomServer.filter { it.id !in localInProgress }
            .forEach { add(timestamp(it.createdAt) to TourEntry.Server(it)) }
    }
    // Recording tours first, then newest by start or creation time; an unparseable createdAt (0)
    // ends last.
    return entries
        .sortedWith(
            compareByDescending<Pair<Long, TourEntry>> { it.second.isRunning }
                .thenByDescending { it.first },
        )
        .map { it.second }
}

/**
 * Only a local tour in RECORDING counts as running; server rows never do.
 */
private val TourEntry.isRunning get() =
    this is TourEntry.Local && tour.status == TourStatus.RECORDING

/** ISO-8601-Zeitstempel als Epoche-ms. Bei Parsefehler 0. */
fun timestamp(iso: String): Long =
    runCatching { Instant.parse(iso).toEpochMilli() }.getOrDefault(0L)
