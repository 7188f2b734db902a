/*
 * Sends the given media entries as JSON to the tour's media endpoint with a POST on the IO
 * dispatcher and returns the ids from the response. The body is built first, then sent through
 * ausfuehren with the builder from autorisiert, and the response's media array is reduced to its
 * id strings.
 */
package app.soldaria.upload

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Media-Eintraege an die Server-Tour anhaengen ([addMedia], POST) und
 * die vom Server zurueckgelieferten ids liefern.
 */
suspend fun ApiClient.addMedia(
    media: List<AddMediaItem>,
    serverTourId: String,
): List<String> = withContext(Dispatchers.IO) {
    // An empty input returns at once and sends no request.
    if (media.isEmpty()) return@withContext emptyList()
    val koerper = buildJsonObject {
        put("media", JsonArray(media.map { m ->
            buildJsonObject {
                put("type", if (m.isVideo) "video" else "photo")
                put("file", m.fileName)
                put("takenAt", m.takenAtIso)
                // Written as a two-element array with longitude first, and left out when anchor is
                // null.
                m.anchor?.let { (lng, lat) ->
                    put("anchor", JsonArray(listOf(
                        JsonPrimitive(lng),
                        JsonPrimitive(lat),
                    )))
                }
                m.source?.let { put("source", it) }
            }
        }))
    }.toString().toRequestBody(jsonTyp)
    val antwort = ausfuehren(
        autorisiert("/api/tours/$serverTourId/media").post(koerper).build())
    // If the response has no media array, the result is an empty list rather than an error.
    val liste = antwort["media"] as? JsonArray ?: return@withContext emptyList()
    // Entries that are not objects, or lack an id, or have a null id, are skipped, so the result
    // can be shorter than media.
    liste.mapNotNull { (it as? JsonObject)?.get("id")
        ?.jsonPrimitive?.contentOrNull }
}
