package app.soldaria.upload

import kotlinx.serialization.Serializable

/** One medium of the manifest; [file] names its part of the upload, [anchor] is (lng, lat). */
@Serializable
data class ManifestMedium(
    val id: String,
    val type: String,
    val file: String,
    val takenAt: String,
    val anchor: List<Double>? = null,
    val caption: String? = null,
)
