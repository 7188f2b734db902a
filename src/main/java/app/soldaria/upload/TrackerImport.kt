package app.soldaria.upload

/** Import-Eintrag eines Tracker-Anbieters. */
data class TrackerImport(
    val id: String,
    val anbieter: String,
    val status: String,
    val tourId: String?,
    val error: String?,
)
