package app.soldaria.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import app.soldaria.recording.ScreenPoint
import app.soldaria.recording.TrackPoint
import app.soldaria.recording.projectTrack

/**
 * Renders the track so far as a transparent [widthPx] x [heightPx] bitmap, projected with
 * [projectTrack]: a stroked line through the points and a filled dot at the last one.
 * Null if the size is not positive or there is nothing to draw.
 */
fun trackSketch(
    track: List<TrackPoint>,
    widthPx: Int,
    heightPx: Int,
    color: Int,
    strokePx: Float,
): Bitmap? {
    if (widthPx <= 0 || heightPx <= 0) return null
    // Keep the line inside the frame (head circle included).
    val points: List<ScreenPoint> = projectTrack(track, widthPx, heightPx, strokePx * 2f)
    if (points.isEmpty()) return null
    val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = strokePx
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    // A single point has no segment to draw and gets only the dot.
    if (points.size >= 2) {
        val path = Path().apply {
            moveTo(points.first().x, points.first().y)
            points.drop(1).forEach { lineTo(it.x, it.y) }
        }
        canvas.drawPath(path, paint)
    }
    // The current position: a dot at the tip of the trail.
    val tip = points.last()
    // The paint is reused, so the path must be stroked before switching to fill.
    paint.style = Paint.Style.FILL
    // Radius 1.6 × strokePx stays within the 2 × strokePx margin given to projectTrack; a 4 px
    // stroke gives a 6.4 px dot inside an 8 px margin.
    canvas.drawCircle(tip.x, tip.y, strokePx * 1.6f, paint)
    return bitmap
}
