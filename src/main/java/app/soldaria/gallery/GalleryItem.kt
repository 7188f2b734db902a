package app.soldaria.gallery

/**
 * One gallery tile — a photo or video, plus the optional
 * geographic anchor that decides where it sits on the map.
 */
data class GalleryItem(
    val id: Long,
    val fileName: String,
    val takenAtMs: Long,
    /** Anchor latitude. Null when no position is known. */
    val lat: Double? = null,
    /** Anchor longitude. */
    val lng: Double? = null,
    /** Folder the item lives in, or null when unknown. */
    val folder: String? = null,
    val isVideo: Boolean = false,
) {
    /** (lng, lat) pair, or null when no anchor is known. */
    val anchor: Pair<Double, Double>?
        get() = if (lat != null && lng != null) lng to lat else null
}
