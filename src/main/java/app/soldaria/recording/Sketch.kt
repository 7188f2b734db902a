/*
 * Pixel-space helpers for drawing a track: they project it into a box, snap a touch onto the
 * projected line and group photo marks that lie close together.
 */
package app.soldaria.recording

import kotlin.math.hypot

/**
 * Die Spur auf eine Fläche von [widthPx] x [heightPx] projiziert, mit [marginPx] Rand;
 * leer bei leerer Spur oder nicht positiver Größe.
 */
fun projectTrack(track: List<TrackPoint>, widthPx: Int, heightPx: Int, marginPx: Float): List<ScreenPoint> =
    Projection.from(track, widthPx.toFloat(), heightPx.toFloat(), marginPx)?.let { p -> track.map(p::project) }.orEmpty()

/** Der Punkt auf [line], der [point] am nächsten liegt; [point] selbst bei leerer Linie. */
fun snapToLine(point: ScreenPoint, line: List<ScreenPoint>): ScreenPoint {
    // A single point is nearest by itself; an empty line gives back the touch unchanged.
    if (line.size < 2) return line.firstOrNull() ?: point
    return line.zipWithNext { a, b ->
        val dx = b.x - a.x
        val dy = b.y - a.y
        // Example: a segment from (0,0) to (10,0) with a touch at (4,3) gives t 0.4 and the point
        // (4,0); a touch at (-5,2) clamps to t 0, the segment's start.
        val len2 = dx * dx + dy * dy
        // Position along the segment, clamped to its ends; a zero-length segment is its start.
        val t = if (len2 == 0f) 0f else (((point.x - a.x) * dx + (point.y - a.y) * dy) / len2).coerceIn(0f, 1f)
        ScreenPoint(a.x + t * dx, a.y + t * dy)
    }.minBy { hypot(it.x - point.x, it.y - point.y) }
}

/**
 * Fasst Marken zusammen, die näher als [distancePx] an einer früheren Gruppe liegen; die Gruppe
 * behält Id und Ort ihrer ersten Marke und zählt die übrigen mit.
 */
fun clusterPhotos(marks: List<Pair<String, ScreenPoint>>, distancePx: Float): List<PhotoPoint> {
    val groups = mutableListOf<PhotoPoint>()
    for ((id, at) in marks) {
        // Distance is measured to each group's first mark, not its centre, and the first close
        // group wins, so input order matters: at 10 px, marks at x 0, 8 and 16 make two groups.
        val i = groups.indexOfFirst { hypot(it.point.x - at.x, it.point.y - at.y) < distancePx }
        if (i < 0) groups += PhotoPoint(id, at, 1) else groups[i] = groups[i].copy(count = groups[i].count + 1)
    }
    return groups
}
