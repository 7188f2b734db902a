package app.soldaria.widget

import app.soldaria.data.TravelMode
import app.soldaria.recording.TrackPoint

/**
 * What the widget shows: either idle or a running recording with its track.
 */
sealed interface WidgetView {
    data object Idle : WidgetView
    /**
     * Of these fields, only startMs enters widgetSignature; the track never does.
     */
    data class Running(
        val travelMode: TravelMode,
        val startMs: Long,
        val distanceM: Double,
        val track: List<TrackPoint>,
    ) : WidgetView
}
