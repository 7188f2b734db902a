package app.soldaria.upload

import kotlinx.serialization.Serializable

/** One photo or video sent with a GPX import; [filename] names its part of the request. */
@Serializable
data class ImportMedium(
    val id: String,
    val type: String,
    val filename: String,
    val takenAtMs: Long,
    val lng: Double?,
    val lat: Double?,
)
