package app.soldaria.upload

import kotlinx.serialization.Serializable

/** One travel-mode segment of the manifest: it starts [tOffsetS] seconds into the tour. */
@Serializable
data class ManifestSegment(
    val tOffsetS: Double,
    val mode: String,
)
