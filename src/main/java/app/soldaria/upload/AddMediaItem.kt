package app.soldaria.upload

/** One item shown in the Add-media gallery. [isVideo] marks video clips; [source] is an
 *  optional origin tag for the item. */
data class AddMediaItem(
    val fileName: String, val takenAtIso: String,
    val anchor: Pair<Double, Double>? = null,
    val isVideo: Boolean = false,
    val source: String? = null,
)
