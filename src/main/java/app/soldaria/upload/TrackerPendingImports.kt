/*
 * Fetches pending tracker imports with an authorized GET on the IO dispatcher and maps each JSON
 * entry to a TrackerImport.
 */
package app.soldaria.upload

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Ungequittierte Tracking-Importe ([trackerPendingImports]); [quittieren]
 *  markiert sie dabei als gesehen. */
suspend fun ApiClient.trackerPendingImports(
    quittieren: Boolean,
): List<TrackerImport> = withContext(Dispatchers.IO) {
    // With quittieren set, the path becomes "/api/tracker/imports/pending?seen=1".
    val pfad = "/api/tracker/imports/pending" +
        if (quittieren) "?seen=1" else ""
    val antwort = ausfuehren(autorisiert(pfad).get().build())
    // A response without an imports array gives an empty list.
    val liste = antwort["imports"] as? JsonArray ?: return@withContext emptyList()
    // Non-object entries are dropped, and an entry without an id is skipped. Provider and status
    // default to "", while tourId and error stay null.
    liste.mapNotNull { it as? JsonObject }.mapNotNull {
        TrackerImport(
            id = it["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
            anbieter = it["provider"]?.jsonPrimitive?.contentOrNull ?: "",
            status = it["status"]?.jsonPrimitive?.contentOrNull ?: "",
            tourId = it["tourId"]?.jsonPrimitive?.contentOrNull,
            error = it["error"]?.jsonPrimitive?.contentOrNull,
        )
    }
}
