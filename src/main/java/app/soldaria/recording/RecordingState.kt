/*
 * Two state flows carry the recording to every screen: the running ActiveRecording, which each
 * publish replaces, and the outcome of the last one that ended. finish clears the first before it
 * sets the second, and the live map's flag tells the recorder how often to write.
 */
package app.soldaria.recording

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Der Zustand der Aufnahme für alle Oberflächen: die laufende Aufnahme und das Ergebnis der
 * zuletzt beendeten. Geschrieben wird nur vom [RecordingService].
 */
object RecordingState {
    private val running = MutableStateFlow<ActiveRecording?>(null)
    val current: StateFlow<ActiveRecording?> = running

    private val ended = MutableStateFlow<FinishOutcome?>(null)
    val outcome: StateFlow<FinishOutcome?> = ended

    /**
     * Set by the live map. While it shows, the recorder writes fixes in batches, so the map rereads
     * the store less often; otherwise every fix is written at once.
     */
    @Volatile
    var mapVisible: Boolean = false

    /** Clears the outcome, but only if it belongs to [tourId]. */
    fun consumeOutcome(tourId: String) {
        // A screen showing one tour cannot clear another tour's outcome.
        if (ended.value?.tourId == tourId) ended.value = null
    }

    internal fun publish(recording: ActiveRecording) {
        running.value = recording
    }

    internal fun finish(result: FinishOutcome) {
        running.value = null
        ended.value = result
    }
}
