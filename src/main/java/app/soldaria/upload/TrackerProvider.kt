package app.soldaria.upload

/**
 * A tracker provider as listed to the user.
 */
data class TrackerProvider(
    val id: String,
    val name: String,
    /** Whether this provider can be used at all. */
    val available: Boolean,
    /** Whether the user has linked it. */
    val connected: Boolean,
)
