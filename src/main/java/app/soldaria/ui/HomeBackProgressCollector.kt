package app.soldaria.ui

import androidx.activity.BackEventCompat
import kotlinx.coroutines.flow.FlowCollector

/**
 * Follows the back gesture on the home screen: records whether the swipe started at the left edge
 * and snaps the back progress to the gesture's progress.
 */
internal class HomeBackProgressCollector(
    private val state: HomeBackState,
) : FlowCollector<BackEventCompat> {

    override suspend fun emit(event: BackEventCompat) {
        // Read on every event, so the edge always matches the latest gesture.
        state.fromLeft = event.swipeEdge == BackEventCompat.EDGE_LEFT
        // snapTo, not animateTo, so the progress follows the finger without lag.
        state.progress.snapTo(event.progress)
    }
}
