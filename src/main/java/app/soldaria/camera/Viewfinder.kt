package app.soldaria.camera

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Seitenverhältnis der Aufnahme. Videos laufen immer breit, Fotos folgen der Einstellung. */
fun captureAspect(forVideo: Boolean, photo: PhotoAspect): PhotoAspect =
    if (forVideo) PhotoAspect.WIDE else photo

/**
 * Größtmögliches, mittig liegendes Rechteck im Hochformat-Verhältnis von [aspect] innerhalb der
 * Fläche; bei leerer Fläche ein leeres Rechteck.
 */
fun fitCenter(viewWidth: Float, viewHeight: Float, aspect: PhotoAspect): FrameRect {
    if (viewWidth <= 0f || viewHeight <= 0f) return FrameRect(0f, 0f, 0f, 0f)
    val verhaeltnis = aspect.portraitRatio
    // If the area is wider than the ratio, use full height and centre horizontally: 1000×1000 with
    // STANDARD gives width 750 and left 125.
    return if (viewWidth / viewHeight > verhaeltnis) {
        val width = viewHeight * verhaeltnis
        FrameRect((viewWidth - width) / 2f, 0f, width, viewHeight)
    } else {
        val height = viewWidth / verhaeltnis
        FrameRect(0f, (viewHeight - height) / 2f, viewWidth, height)
    }
}

/** Anteil der Schwerkraft auf der z-Achse, ab dem das Gerät als flach liegend gilt. */
const val LEVEL_FLAT_SHARE = 0.8f

/** Ab dieser Abweichung vom nächsten 90°-Vielfachen wird keine Wasserwaage angezeigt. */
const val LEVEL_HIDE_DEGREES = 30f

/** Unterhalb dieser Abweichung rastet die Linie auf das 90°-Vielfache ein. */
const val LEVEL_SNAP_DEGREES = 1f

/**
 * Lage des Geräts aus dem Schwerkraftvektor, oder `null`, wenn keine Schwerkraft messbar ist, das
 * Gerät flach liegt oder der Winkel zu weit vom nächsten 90°-Vielfachen abweicht.
 */
fun levelReading(x: Float, y: Float, z: Float): LevelReading? {
    val laenge = sqrt(x * x + y * y + z * z)
    // The length check also avoids dividing by near zero; more than 80% of gravity on z counts as
    // lying flat.
    if (laenge < 0.001f || abs(z) / laenge > LEVEL_FLAT_SHARE) return null
    // The upright device (x = 0, y > 0) yields 0°; the result spans -180° to 180°.
    val kippung = Math.toDegrees(atan2(x.toDouble(), y.toDouble())).toFloat()
    // A tilt of 93° gives reference 90° and a deviation of 3°.
    val bezug = (kippung / 90f).roundToInt() * 90f
    val winkel = kippung - bezug
    if (abs(winkel) > LEVEL_HIDE_DEGREES) return null
    val gerade = abs(winkel) < LEVEL_SNAP_DEGREES
    // A level reading reports the exact reference, so the line snaps straight.
    return LevelReading(angle = if (gerade) bezug else kippung, reference = bezug, level = gerade)
}

/**
 * Halbe Länge der Linie: ohne Freiraum [preferred], sonst der Freiraum [clearance], begrenzt auf
 * [minimum] bis [preferred].
 */
fun levelHalfLength(preferred: Float, clearance: Float?, minimum: Float): Float =
    if (clearance == null) preferred else clearance.coerceIn(minimum, preferred)
