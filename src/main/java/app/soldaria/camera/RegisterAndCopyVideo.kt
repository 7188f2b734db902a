package app.soldaria.camera

import android.content.Context
import app.soldaria.SoldariaApp
import app.soldaria.recording.ActiveRecording
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Files a finished video with the active tour:
 * 1. location via [captureLocation];
 * 2. registration in the repository;
 * 3. gallery copy in a follow-up `withContext(Dispatchers.IO)` block if the camera-to-gallery
 *    setting is on.
 *
 * @param fallback the (longitude, latitude) pin used if [captureLocation] can't get a fresh fix, or null.
 */
internal suspend fun registerAndCopyVideo(
    context: Context,
    fallback: Pair<Double, Double>?,
    app: SoldariaApp,
    active: ActiveRecording,
    relative: String,
    takenAt: Long,
    file: File,
) {
    // The location is captured before registration because the repository call stores it as the
    // video's anchor.
    val anchor = captureLocation(context, fallback)
    app.repository.registerVideo(active.tourId, relative, takenAt, anchor)
    // first() reads the setting's current value once. The gallery copy runs only after
    // registration, so the video is filed even when the setting is off.
    if (app.settings.cameraToGallery.first()) {
        withContext(Dispatchers.IO) { copyToGallery(app, file, takenAt, true) }
    }
}
