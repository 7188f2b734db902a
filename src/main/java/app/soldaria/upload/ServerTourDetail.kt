package app.soldaria.upload

import app.soldaria.recording.TrackPoint
import java.time.Instant

/**
 * Detail of a server tour: description, photo/video items, and the GPS route.
 */
data class ServerTourDetail(
    val description: String?,
    val media: List<ServerMedium>,
    val route: List<TrackPoint>,
    // The tour's own time span and the zone it is displayed in.
    val start: Instant? = null,
    val end: Instant? = null,
    val zone: String? = null,
)
