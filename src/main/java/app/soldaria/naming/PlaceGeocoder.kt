package app.soldaria.naming

/**
 * Ortsfrage an einen ortsbestimmenden Dienst.
 */
interface PlaceGeocoder {
    /** Ein Ortsname, oder null, wenn der Dienst keinen liefert. */
    suspend fun placeName(lat: Double, lng: Double): String?
}
