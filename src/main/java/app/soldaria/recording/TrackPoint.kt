/*
 * A longitude and latitude pair, and a thinning step for drawing long tracks.
 */
package app.soldaria.recording

/** Ein Punkt der Strecke, Länge vor Breite. */
data class TrackPoint(val lng: Double, val lat: Double)

/** Höchstens so viele Punkte zeigt eine Strecke. */
private const val MAX_SHOWN_POINTS = 500

/**
 * Die Strecke für die Anzeige ausgedünnt: jeder n-te Punkt, sodass etwa [MAX_SHOWN_POINTS]
 * bleiben; Anfang und Ende bleiben immer.
 */
fun List<TrackPoint>.thinOut(): List<TrackPoint> {
    if (size <= MAX_SHOWN_POINTS) return this
    // The step is the size divided by the limit, rounded up: 1200 points give step 3, which keeps
    // indices 0, 3, …, 1197 plus 1199, 401 points in all.
    val step = (size + MAX_SHOWN_POINTS - 1) / MAX_SHOWN_POINTS
    return filterIndexed { i, _ -> i % step == 0 || i == lastIndex }
}
