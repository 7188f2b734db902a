/*
 * Tests the camera's save path and its pure viewfinder helpers under Robolectric with native
 * graphics, so JPEG encoding, decoding and EXIF work on real bytes. A fixed active recording of
 * tour t1 supplies the fallback anchor, and test files go into the repository's photo directory
 * for t1. The save tests check the medium row written through the repository and the MediaStore
 * insert recorded by the shadow content resolver. The other tests call plain functions with chosen
 * sensor values, screen sizes and flags.
 */
package app.soldaria.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.mutableStateOf
import androidx.exifinterface.media.ExifInterface
import app.soldaria.SoldariaApp
import app.soldaria.data.MediumEntity
import app.soldaria.data.TravelMode
import app.soldaria.importing.MediumMetadataReader
import app.soldaria.recording.ActiveRecording
import app.soldaria.recording.RawPoint
import java.io.File
import java.time.ZoneOffset
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest {
    private val app = RuntimeEnvironment.getApplication() as SoldariaApp
    /**
     * Its last point supplies the 8.5 and 47.3 coordinates that the expected media rows carry.
     */
    private val active = ActiveRecording("t1", 1000, TravelMode.WALK, lastPoint = RawPoint(8.5, 47.3, 400.0, 5.0, 5f))

    /** A JPEG as CameraX or the import would hand it over. */
    private fun jpeg(name: String): File = File(app.repository.photoDir("t1").apply { mkdirs() }, name).also { file ->
        file.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    @Test
    fun savedPhotoBecomesMediumOfTheTourWithItsAnchorAndGalleryCopy() = runBlocking {
        // The gallery copy is on by default.
        val file = jpeg("1700000000000.jpg")
        // Without location permission the shutter-time anchor is the recording's last point.
        val anchor = app.appScope.async { captureAnchorAtShutter(app, active) }
        // busy starts true, and the callback must set it back to false once saving is done.
        val busy = mutableStateOf(true)
        var back = 0
        PhotoSaveCallback(app, anchor, active, file.name, 1_700_000_000_000, { back++ }, file, busy)
            .onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file)))
        // The callback finishes asynchronously. The test polls every 10 ms and gives up after 5
        // seconds.
        withTimeout(5000) { while (back == 0) delay(10) }

        assertFalse(busy.value)
        // The first medium of the tour gets the id m1 and the capture time passed to the callback.
        assertEquals(
            listOf(MediumEntity("m1", "t1", "photo", file.name, 1_700_000_000_000, 8.5, 47.3)),
            app.repository.mediaFlow("t1").first(),
        )
        // single() also asserts that exactly one gallery copy was inserted. Its name is Soldaria_
        // followed by eight digits, an underscore, six digits and .jpg.
        val copy = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertTrue(copy.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("Soldaria_\\d{8}_\\d{6}\\.jpg")))
        assertEquals(1_700_000_000_000, copy.getAsLong(MediaStore.MediaColumns.DATE_TAKEN))
    }

    @Test
    fun recordedVideoIsRegisteredWithFallbackAnchorAndNoCopyWhenSettingOff() = runBlocking {
        // With the setting off, registering the video must insert nothing into MediaStore.
        app.settings.setCameraToGallery(false)
        val file = File(app.repository.photoDir("t1").apply { mkdirs() }, "2000.mp4").apply { writeBytes(ByteArray(64)) }
        // The anchor is passed in directly as a pair here, without waiting on
        // captureAnchorAtShutter.
        registerAndCopyVideo(app, 8.5 to 47.3, app, active, file.name, 2000, file)
        assertEquals(listOf(MediumEntity("m1", "t1", "video", file.name, 2000, 8.5, 47.3)), app.repository.mediaFlow("t1").first())
        assertTrue(shadowOf(app.contentResolver).insertStatements.isEmpty())
        // A recording without any point yet has no anchor.
        assertNull(captureAnchorAtShutter(app, active.copy(lastPoint = null)))
    }

    @Test
    fun preparedPhotoKeepsTimeAndGpsAndStandsUpright() {
        val file = jpeg("import-m1.jpg")
        ExifInterface(file).apply {
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:06:01 10:00:00")
            setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, "+02:00")
            setLatLong(47.3, 8.5)
            // A 90-degree orientation on a 400 by 300 image, so the preparation has visible pixels
            // to turn.
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        // preparePhotoForUpload rewrites the file in place. The reads below therefore look at the
        // prepared file.
        preparePhotoForUpload(file)

        val meta = file.inputStream().use { MediumMetadataReader.read(it, ZoneOffset.UTC) }
        // 10:00 at +02:00 is 08:00 UTC on 2024-06-01, which is 1_717_228_800_000 ms. The offset in
        // the file wins over the UTC zone passed to the reader.
        assertEquals(1_717_228_800_000, meta.takenAtMs)
        assertEquals(47.3, meta.lat!!, 1e-5)
        assertEquals(8.5, meta.lng!!, 1e-5)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        file.inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
        // The pixels are now turned: 400 wide by 300 high became 300 by 400. The orientation tag
        // is reset to 0 so that viewers do not rotate the image a second time.
        assertEquals(300 to 400, bounds.outWidth to bounds.outHeight)
        assertEquals(0, ExifInterface(file).rotationDegrees)
    }

    @Test
    fun viewfinderRules() {
        // Upright, a few degrees off, landscape snapped, lying flat, half-way between right angles.
        assertEquals(LevelReading(0f, 0f, true), levelReading(0.1f, 9.8f, 0f))
        // 0.0872 and 0.9962 are the sine and cosine of 5 degrees, so atan2 gives an angle of 5
        // within 0.01.
        assertEquals(5f, levelReading(0.0872f, 0.9962f, 0f)!!.angle, 0.01f)
        assertEquals(LevelReading(90f, 90f, true), levelReading(9.8f, 0.1f, 0f))
        assertNull(levelReading(0f, 0.5f, 9.8f))
        assertNull(levelReading(1f, 1f, 0f))

        // Video always uses WIDE, whatever aspect is set for photos.
        assertEquals(PhotoAspect.WIDE, captureAspect(forVideo = true, photo = PhotoAspect.STANDARD))
        assertEquals(PhotoAspect.STANDARD, captureAspect(forVideo = false, photo = PhotoAspect.STANDARD))
        // The frame reads as left, top, width, height. A 3 by 4 frame inside 1000 by 1000 is 750
        // wide and 1000 high, centred at (1000 − 750) / 2 = 125.
        assertEquals(FrameRect(125f, 0f, 750f, 1000f), fitCenter(1000f, 1000f, PhotoAspect.STANDARD))
        // A 9 by 16 frame in 900 by 2000 is 1600 high, centred at (2000 − 1600) / 2 = 200. A zero
        // width gives an empty frame.
        assertEquals(FrameRect(0f, 200f, 900f, 1600f), fitCenter(900f, 2000f, PhotoAspect.WIDE))
        assertEquals(FrameRect(0f, 0f, 0f, 0f), fitCenter(0f, 500f, PhotoAspect.WIDE))
    }

    @Test
    fun stabilizationOnlyForVideoAndFlashCycle() {
        // A photo gets no stabilization. For video, the second flag picks PREVIEW, the third flag
        // picks VIDEO_ONLY, and with neither there is none.
        assertEquals(Stabilization.NONE, chooseStabilization(false, true, true))
        assertEquals(Stabilization.PREVIEW, chooseStabilization(true, true, true))
        assertEquals(Stabilization.VIDEO_ONLY, chooseStabilization(true, false, true))
        assertEquals(Stabilization.NONE, chooseStabilization(true, false, false))

        // naechster wraps around after AN, so four steps come back to AUS. The first three map one
        // to one onto the CameraX flash modes.
        val cycle = generateSequence(BlitzModus.AUS) { it.naechster() }.take(4).toList()
        assertEquals(listOf(BlitzModus.AUS, BlitzModus.AUTOMATISCH, BlitzModus.AN, BlitzModus.AUS), cycle)
        assertEquals(
            listOf(ImageCapture.FLASH_MODE_OFF, ImageCapture.FLASH_MODE_AUTO, ImageCapture.FLASH_MODE_ON),
            cycle.take(3).map { it.ausCameraX },
        )
    }
}
