/*
 * Extension calls on ApiClient for a single server tour: reading its details and deleting it or
 * one of its media, plus a pure helper that sets a medium's caption inside the edit overlay.
 * tourDetail maps loosely shaped JSON into ServerTourDetail. It tolerates missing media, route and
 * times but requires each medium's id and path.
 */
package app.soldaria.upload

import app.soldaria.recording.TrackPoint
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Beschreibung, Medien und Strecke einer Server-Tour. */
suspend fun ApiClient.tourDetail(serverTourId: String): ServerTourDetail {
    val d = ausfuehren(autorisiert("/api/tours/$serverTourId").get().build())
    // Each route entry must be an array of at least two numbers, or parsing throws. start and end,
    // when present, must be ISO-8601 instants for Instant.parse.
    return ServerTourDetail(
        description = d.wert("description"),
        media = (d["media"] as? JsonArray).orEmpty().map { it.jsonObject }.map { m ->
            val anker = m["anchor"] as? JsonArray
            // anchor is read as [lng, lat]; a missing, short or non-numeric anchor leaves the
            // coordinates null. source falls back to path, and a missing caption becomes empty.
            ServerMedium(
                id = m.wert("id")!!,
                path = m.wert("path")!!,
                thumb = m.wert("thumb"),
                title = m.wert("title"),
                caption = m.wert("caption").orEmpty(),
                timeLabel = m.wert("timeLabel"),
                isVideo = m.wert("type") == "video",
                sourcePath = m.wert("source") ?: m.wert("path")!!,
                anchorLng = anker?.getOrNull(0)?.jsonPrimitive?.doubleOrNull,
                anchorLat = anker?.getOrNull(1)?.jsonPrimitive?.doubleOrNull,
                takenAtIso = m.wert("takenAt"),
            )
        },
        route = (d["route"] as? JsonArray).orEmpty().map { p ->
            TrackPoint(p.jsonArray[0].jsonPrimitive.double, p.jsonArray[1].jsonPrimitive.double)
        },
        start = d.wert("start")?.let(Instant::parse),
        end = d.wert("end")?.let(Instant::parse),
        zone = d.wert("zone"),
    )
}

suspend fun ApiClient.deleteTour(serverTourId: String) {
    ausfuehren(autorisiert("/api/tours/$serverTourId").delete().build())
}

suspend fun ApiClient.deleteMedium(serverTourId: String, mediumId: String) {
    ausfuehren(autorisiert("/api/tours/$serverTourId/media/$mediumId").delete().build())
}

/**
 * Das Bearbeitungs-Overlay mit der Bildunterschrift [caption] für [mediumId]
 * (`media.<id>.caption`); alle anderen Einträge bleiben, wie sie sind.
 */
fun withMediumCaption(overlay: JsonObject, mediumId: String, caption: String): JsonObject {
    // A missing or non-object media map or medium entry starts empty, and plus builds new maps at
    // each level. Example: with id "a", {media:{a:{x:1}}} becomes {media:{a:{x:1,caption:…}}}, and
    // all other keys stay as they were.
    val media = overlay["media"] as? JsonObject ?: JsonObject(emptyMap())
    val medium = media[mediumId] as? JsonObject ?: JsonObject(emptyMap())
    val neu = JsonObject(medium + ("caption" to JsonPrimitive(caption)))
    return JsonObject(overlay + ("media" to JsonObject(media + (mediumId to neu))))
}

private fun JsonObject.wert(key: String) = this[key]?.jsonPrimitive?.contentOrNull
