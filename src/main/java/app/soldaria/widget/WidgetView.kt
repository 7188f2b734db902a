package app.soldaria.widget

import app.soldaria.data.TravelMode
import app.soldaria.recording.ActiveRecording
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

/**
 * Maps the active recording to the widget's view: no recording shows idle.
 */
fun widgetView(recording: ActiveRecording?): WidgetView = if (recording == null) {
    WidgetView.Idle
} else {
    // Two recordings with the same state and distance texts still get different signatures when
    // their startMs differs, so a new recording is told apart from the last.
    WidgetView.Running(recording.travelMode, recording.startMs, recording.distanceM, recording.track)
}

/**
 * A signature of what the widget displays: "idle", or the start time plus the state and
 * distance texts joined with "|". The track itself is not part of it.
 */
fun widgetSignature(view: WidgetView, distanceText: String, stateText: String): String =
    when (view) {
        is WidgetView.Idle -> "idle"
        is WidgetView.Running -> listOf(
            "running",
            view.startMs.toString(),
            stateText,
            distanceText,
        ).joinToString("|")
    }
