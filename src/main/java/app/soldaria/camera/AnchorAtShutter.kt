/*
 * Gets a photo's shutter-time location, offering the recording's last point as fallback.
 */
package app.soldaria.camera

import android.content.Context

import app.soldaria.recording.ActiveRecording

internal suspend fun captureAnchorAtShutter(
    context: Context,
    activeRecording: ActiveRecording,
): Pair<Double, Double>? {
    // Longitude comes first; the fallback is null until a point is recorded.
    val fallback = activeRecording.lastPoint?.let { it.lng to it.lat }
    return captureLocation(context, fallback)
}
