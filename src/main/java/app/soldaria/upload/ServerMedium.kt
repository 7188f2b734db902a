/*
 * Describes one media item: its paths, optional thumb and texts, a video flag, an optional
 * longitude-then-latitude anchor and an optional takenAtIso string.
 */
package app.soldaria.upload

data class ServerMedium(
    val id: String,
    val path: String,
    val thumb: String?,
    val title: String?,
    val caption: String,
    val timeLabel: String?,
    val isVideo: Boolean,
    val sourcePath: String,
    val anchorLng: Double?,
    val anchorLat: Double?,
    val takenAtIso: String?,
)
