package app.soldaria.recording

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Approximate length in meters of one degree of latitude.
 */
private const val METERS_PER_DEGREE: Double = 111_320.0

/** Eine Box auf der Erdoberflaeche. */
data class GeoBounds(
    val west: Double,
    val south: Double,
    val east: Double,
    val north: Double,
) {
    /** Ob der Punkt in der Box liegt. */
    fun contains(p: TrackPoint) =
        p.lng in west..east && p.lat in south..north

    /** Von jeder Seite einwaerts, um [fraction] der Ausdehnung. */
    fun inset(fraction: Double): GeoBounds {
        // A negative fraction expands; 0.5 shrinks the box to its centre, and above 0.5 west
        // passes east.
        val dx = (east - west) * fraction
        val dy = (north - south) * fraction
        return GeoBounds(west + dx, south + dy, east - dx, north - dy)
    }

    /** Nach jeder Seite auswaerts, um [fraction] — das Gegenstueck zu [inset]. */
    fun expand(fraction: Double) = inset(-fraction)

    /** Vereinigt mit [other]: die eine Box um beide. */
    fun union(other: GeoBounds) = GeoBounds(
        min(west, other.west), min(south, other.south),
        max(east, other.east), max(north, other.north),
    )

    /**
     * Die Diagonale der Bounds in Metern (lng mit cos(lat) entzerrt).
     */
    fun diagonalM(): Double {
        val midLat = Math.toRadians((south + north) / 2)
        // One degree is about 111320 m, and longitude shrinks by cos(lat). A 1°×1° box at
        // mid-latitude 60° gives 55660 m by 111320 m, diagonal about 124460 m.
        val w = (east - west) * METERS_PER_DEGREE * cos(midLat)
        val h = (north - south) * METERS_PER_DEGREE
        return hypot(w, h)
    }

    companion object {
        /** Die kleinste Box um alle Punkte; null bei leerer Liste. */
        fun of(points: List<TrackPoint>): GeoBounds? {
            if (points.isEmpty()) return null
            return GeoBounds(
                points.minOf { it.lng }, points.minOf { it.lat },
                points.maxOf { it.lng }, points.maxOf { it.lat },
            )
        }
    }
}
