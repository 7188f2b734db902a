/*
 * Maps geographic points onto a drawing area. The from function fits a frame's bounding box into
 * the width and height minus margins. It scales longitude by the cosine of the mean latitude, uses
 * one uniform scale, and splits the leftover space evenly. The project function then applies that
 * transform, flipping latitude because screen y grows downward. It returns null for an empty frame
 * or a non-positive size.
 */
package app.soldaria.recording

import kotlin.math.cos

class Projection private constructor(
    private val cosLat: Double,
    private val xMin: Double,
    private val yMax: Double,
    private val scale: Double,
    private val offsetX: Float,
    private val offsetY: Float,
) {
    fun project(point: TrackPoint): ScreenPoint = ScreenPoint(
        x = offsetX + ((point.lng * cosLat - xMin) * scale).toFloat(),
        y = offsetY + ((yMax - point.lat) * scale).toFloat(),
    )

    companion object {
        fun from(frame: List<TrackPoint>, width: Float, height: Float, margin: Float = 0f): Projection? {
            if (frame.isEmpty() || width <= 0f || height <= 0f) return null
            // The 0.01 floor keeps x from collapsing near the poles.
            val cosLat = cos(Math.toRadians(frame.map { it.lat }.average())).coerceAtLeast(0.01)
            val xs = frame.map { it.lng * cosLat }
            val ys = frame.map { it.lat }
            val xMin = xs.min()
            val xMax = xs.max()
            val yMin = ys.min()
            val yMax = ys.max()
            val spanX = xMax - xMin
            val spanY = yMax - yMin
            val usableWidth = (width - 2 * margin).coerceAtLeast(1f)
            val usableHeight = (height - 2 * margin).coerceAtLeast(1f)
            // A single point (no extent at all) gets no scaling.
            val scale = if (spanX <= 0.0 && spanY <= 0.0) {
                0.0
            } else {
                // The smaller ratio keeps the whole box inside. A flat axis, such as a due-north
                // line with spanX 0, becomes huge after the 1e-9 floor, so the other axis decides.
                minOf(usableWidth / spanX.coerceAtLeast(1e-9), usableHeight / spanY.coerceAtLeast(1e-9))
            }
            // With a usable area of 100×100, spanX 2 and spanY 1, the scale is 50, extraX is 0 and
            // extraY is 50, so offsetY is margin+25. With scale 0, a single point lands at the
            // center.
            val extraX = usableWidth - spanX * scale
            val extraY = usableHeight - spanY * scale
            return Projection(
                cosLat = cosLat,
                xMin = xMin,
                yMax = yMax,
                scale = scale,
                offsetX = margin + (extraX / 2).toFloat(),
                offsetY = margin + (extraY / 2).toFloat(),
            )
        }
    }
}
