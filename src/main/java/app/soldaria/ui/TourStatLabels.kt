package app.soldaria.ui

/** The labels for the tour's four stats. */
data class TourStatLabels(
    val distance: String,
    val gain: String,
    val duration: String,
    val photos: String,
)
