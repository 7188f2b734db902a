package app.soldaria.ui

/** The insets the overlay chrome must clear, in pixels. */
internal data class SafeEdges(val top: Int, val right: Int, val bottom: Int, val left: Int)
