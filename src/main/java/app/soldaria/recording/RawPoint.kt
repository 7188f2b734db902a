/*
 * One raw location fix with elevation, a time offset in seconds, accuracy and optional speed.
 */
package app.soldaria.recording

data class RawPoint(
    val lng: Double,
    val lat: Double,
    val ele: Double,
    val tOffsetS: Double,
    val accuracyM: Float,
    val speedMps: Float? = null,
)
