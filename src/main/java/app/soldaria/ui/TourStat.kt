package app.soldaria.ui

/** A single stat: its value, unit and label. */
data class TourStat(val value: String, val unit: String, val label: String)
