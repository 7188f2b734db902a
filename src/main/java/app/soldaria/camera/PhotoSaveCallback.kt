/*
 * Finishes a CameraX capture. On success it optionally copies the file to the gallery and prepares
 * it for upload, then registers it with the tour and the shutter location, clears the saving flag
 * and goes back. On failure it cancels the pending location lookup and removes the file.
 */
package app.soldaria.camera

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState

import app.soldaria.SoldariaApp
import app.soldaria.recording.ActiveRecording

import java.io.File

import kotlin.Pair

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PhotoSaveCallback(
    private val app: SoldariaApp,
    private val anchorAtShutter: Deferred<Pair<Double, Double>?>,
    private val activeRecording: ActiveRecording,
    private val relative: String,
    private val shutterMs: Long,
    private val backOnce: () -> Unit,
    private val file: File,
    private val speichert: MutableState<Boolean>,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(ergebnis: ImageCapture.OutputFileResults) {
        app.appScope.launch {
            // File work runs off the callback thread, and the gallery setting is read once per
            // photo.
            withContext(Dispatchers.IO) {
                if (app.settings.cameraToGallery.first()) {
                    copyToGallery(app, file, shutterMs, false)
                }
                preparePhotoForUpload(file)
            }
            // Awaited only after the file work, which gives the lookup time to finish.
            val anchor = anchorAtShutter.await()
            app.repository.registerPhoto(
                activeRecording.tourId,
                relative,
                shutterMs,
                anchor,
            )
            speichert.value = false
            backOnce()
        }
    }

    override fun onError(error: ImageCaptureException) {
        // Unlike the success path, backOnce is not called here.
        anchorAtShutter.cancel()
        file.delete()
        speichert.value = false
    }
}
