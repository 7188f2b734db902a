package app.soldaria.importing

/**
 * Aufnahmezeit und Ort aus der Datei eines Mediums, rein als Wert.
 *
 * Fehlt ein Maß, bleibt es `null`.
 */
data class MediumMetadata(
    /** Aufnahmezeit in ms seit 1970 UTC, oder `null`, wenn die Datei keine trägt. */
    val takenAtMs: Long?,
    /** Breitengrad aus EXIF; `null` ohne Ortsmaß. */
    val lat: Double?,
    val lng: Double?,
)
