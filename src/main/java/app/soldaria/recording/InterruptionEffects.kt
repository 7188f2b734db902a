package app.soldaria.recording

/**
 * The side effects of one mending pass.
 */
interface InterruptionEffects {
    fun wake(enabled: Boolean)

    /**
     * The current time travels with the fate, so time left is deadlineMs minus nowMs.
     */
    fun ask(
        fate: InterruptionFate.Ask,
        nowMs: Long,
    )

    fun upload(tourId: String)

    fun quiet()
}
