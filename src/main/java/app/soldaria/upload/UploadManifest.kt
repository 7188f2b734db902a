package app.soldaria.upload

import kotlinx.serialization.Serializable

/** Tour-level manifest sent with an upload, listing its segments and media. */
@Serializable
data class UploadManifest(
    val schema: String = "soldaria/upload@2",
    val clientTourId: String,
    val title: String? = null,
    val description: String? = null,
    val language: String? = null,
    val time: ManifestTime,
    val segments: List<ManifestSegment>? = null,
    val trackFile: String? = null,
    val travelModesAuto: Boolean? = null,
    val weakPoints: List<List<Double>>? = null,
    val pointQuality: List<List<Double>>? = null,
    val tourType: String? = null,
    val media: List<ManifestMedium>,
)
