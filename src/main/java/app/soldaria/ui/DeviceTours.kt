/*
 * Builds JSON entries for tours held on the device but not yet uploaded, and places them ahead of
 * the server's tours in one tours array. deviceTourEntry filters the tours, deviceTourJson fills
 * fixed and derived fields with deviceStatus supplying the status string, and the two response
 * builders wrap the entries.
 */
package app.soldaria.ui

import app.soldaria.data.TourEntity
import app.soldaria.data.TourStatus
import app.soldaria.recording.InterruptionFate

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Path under which a device-only tour's cover is served. */
const val DEVICE_COVER_PATH = "/api/device/cover/"

/**
 * Every status other than UPLOADED counts as device-only, including UPLOADING and FAILED.
 */
fun isDeviceOnly(tour: TourEntity): Boolean =
    tour.status != TourStatus.UPLOADED

fun deviceStatus(status: TourStatus, orphanFate: InterruptionFate? = null): String = when (status) {
    // With a fate set, a RECORDING tour shows as a draft for Close or Discard and as interrupted
    // for Ask; without one it is still recording.
    TourStatus.RECORDING -> when (orphanFate) {
        InterruptionFate.Close -> "device-draft"
        InterruptionFate.Discard -> "device-draft"
        is InterruptionFate.Ask -> "device-interrupted"
        null -> "device-recording"
    }
    TourStatus.DRAFT -> "device-draft"
    TourStatus.UPLOADING -> "device-uploading"
    TourStatus.FAILED -> "device-failed"
    TourStatus.UPLOADED -> "ready"
}

fun deviceTourJson(
    tour: TourEntity,
    hasCover: Boolean,
    orphanFate: InterruptionFate? = null,
): JsonObject = buildJsonObject {
    put("id", tour.id)
    put("no", "")
    put("status", deviceStatus(tour.status, orphanFate))
    put("visibility", "private")
    if (tour.title != null) put("title", tour.title) else put("title", JsonNull)
    put("stats", buildJsonObject {
        // Stored distance is in metres, so 12500 becomes 12.5 km; gain is always reported as 0.
        put("km", tour.distanceM / 1000.0)
        put("gainM", 0)
    })
    if (hasCover) put("cover", DEVICE_COVER_PATH + tour.id) else put("cover", JsonNull)
    put("coverThumb", JsonNull)
    if (tour.error != null) put("error", tour.error) else put("error", JsonNull)
    put("createdAt", JsonPrimitive(tour.startMs))
    // marks the entry as local to this device
    put("device", true)
}

/** Builds a tours response from device entries alone. */
fun deviceOnlyResponse(device: List<JsonObject>): String =
    buildJsonObject {
        put("tours", kotlinx.serialization.json.buildJsonArray {
            device.forEach { add(it) }
        })
    }.toString()

/** Puts the device entries in front of the server's tours; unparsable server JSON is returned unchanged. */
fun mergeDeviceTours(serverJson: String, device: List<JsonObject>): String {
    // With no device entries, the server string is returned as is, without being parsed.
    if (device.isEmpty()) return serverJson
    // Text that is not JSON, or has a non-object root, is returned untouched, and the device
    // entries are dropped.
    val root = runCatching { Json.parseToJsonElement(serverJson).jsonObject }.getOrNull()
        ?: return serverJson
    // A missing or non-array tours field counts as empty, so the result then holds only device
    // entries.
    val server = runCatching { root["tours"]?.jsonArray }.getOrNull() ?: JsonArray(emptyList())
    val merged = buildJsonArray {
        device.forEach { add(it) }
        server.forEach { add(it) }
    }
    val out = buildJsonObject {
        // Every other top-level field is copied as it was; tours is rebuilt last.
        root.forEach { (k, v) -> if (k != "tours") put(k, v) }
        put("tours", merged)
    }
    return out.toString()
}

/** Entry for a device-only tour, or null for uploaded tours and Discard-fated orphans. */
fun deviceTourEntry(
    tour: TourEntity,
    hasCover: Boolean,
    orphanFate: InterruptionFate? = null,
): JsonObject? = if (isDeviceOnly(tour) && orphanFate != InterruptionFate.Discard) {
    deviceTourJson(tour, hasCover, orphanFate)
} else {
    null
}
