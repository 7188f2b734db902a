package app.soldaria.recording

/** Was "Beenden" ergibt. */
data class FinishOutcome(
    val tourId: String,
    /** true: die Aufnahme wurde behalten; false: sie wurde verworfen. */
    val kept: Boolean,
)
