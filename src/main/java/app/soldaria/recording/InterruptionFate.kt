package app.soldaria.recording

/**
 * Outcome per tour from interruptionFate; planInterruptions turns every Ask but the newest
 * keeper's into Close.
 */
sealed interface InterruptionFate {
    /** A tour with nothing worth keeping. */
    data object Discard : InterruptionFate

    /**
     * Not to be asked about: finish at once.
     */
    data object Close : InterruptionFate

    /**
     * A keeper — asks whether to resume until [deadlineMs]. Only one keeper
     * gets the ask; every other keeper Closes.
     */
    data class Ask(
        /** True when location permission is not granted. */
        val needsLocation: Boolean,
        val deadlineMs: Long,
    ) : InterruptionFate
}
