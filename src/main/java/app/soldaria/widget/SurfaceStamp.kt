package app.soldaria.widget

/**
 * The last state the surfaces were refreshed with.
 *
 * The widget re-renders whenever what it draws changes, the shortcuts whenever
 * recording starts or stops.
 */
data class SurfaceStamp(val signature: String, val recording: Boolean)
