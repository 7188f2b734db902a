/*
 * Only the start of a user pan triggers any action: it updates the follow state, closes the
 * credits and increments a counter.
 */
package app.soldaria.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.soldaria.recording.MapFollow
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.maps.MapLibreMap

/** Eine Kartenbewegung des Nutzers beendet das Folgen und schließt die Quellenangaben. */
private class RecordingMoveListener(
    private val follow: MapFollow,
    private val creditsOpenDelegate: MutableState<Boolean>,
    private val tickDelegate: MutableIntState,
) : MapLibreMap.OnMoveListener {

    override fun onMoveBegin(detector: MoveGestureDetector) {
        currentFollow(follow).panned()
        creditsOpenDelegate.value = false
        // Each pan start raises the counter by one, for example from 3 to 4, so anything reading
        // it sees a new value.
        tickDelegate.intValue = tickDelegate.intValue + 1
    }

    override fun onMove(detector: MoveGestureDetector) { /* nicht nötig */ }

    override fun onMoveEnd(detector: MoveGestureDetector) { /* nicht nötig */ }
}
