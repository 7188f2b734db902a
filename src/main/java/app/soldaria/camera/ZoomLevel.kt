package app.soldaria.camera

/** Zoomstufe mit ihrer Beschriftung. */
data class ZoomLevel(
    /** Zoomfaktor. */
    val ratio: Float,
    /** Beschriftung, etwa „1×", „2×". */
    val beschriftung: String,
)
