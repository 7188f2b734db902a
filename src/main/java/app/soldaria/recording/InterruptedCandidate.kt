package app.soldaria.recording

/**
 * One unfinished tour as input to planInterruptions, identified by tourId.
 */
data class InterruptedCandidate(
    val tourId: String,
    val startMs: Long,
    val lastSavedMs: Long,
    /** Whether the tour has anything worth keeping; a tour without it is discarded. */
    val keep: Boolean,
)
