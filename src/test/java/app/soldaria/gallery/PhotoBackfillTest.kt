/*
 * Tests matching gallery images to a server tour's time window and uploading them, in two ways:
 * through the background worker, and through the suggestion on a server tour page. seed() signs in
 * against a stub and creates a tour running one hour from start, together with a tracker import.
 * It fills an in-memory MediaStore with three images, and only IMG_0001 is both inside the hour
 * and in a camera folder. The last test checks the pure window and matching helpers on hand-built
 * gallery items.
 */
package app.soldaria.gallery

import android.Manifest
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import android.provider.MediaStore.Images
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import app.soldaria.SoldariaApp
import app.soldaria.stubs.SoldariaServerStub
import app.soldaria.ui.ServerTourScreen
import app.soldaria.ui.ServerTourViewModel
import app.soldaria.upload.trackerPendingImports
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.FakeMediaProvider

@RunWith(RobolectricTestRunner::class)
class PhotoBackfillTest {
    private val server = SoldariaServerStub().start()
    private val app = RuntimeEnvironment.getApplication() as SoldariaApp
    /**
     * A fixed start, so the tour window and the photo times line up exactly.
     */
    private val start = Instant.parse("2026-05-01T10:00:00Z")

    @get:Rule
    val compose = createComposeRule()

    @After
    fun stop() = server.stop()

    /**
     * DATE_TAKEN is start plus the given minutes, in epoch milliseconds. 30 minutes, for example,
     * gives start + 1_800_000 ms.
     */
    private fun photo(name: String, folder: String, minutes: Long) = ContentValues().apply {
        put(Images.Media.DISPLAY_NAME, name)
        put(Images.Media.MIME_TYPE, "image/jpeg")
        put(Images.Media.RELATIVE_PATH, folder)
        put(Images.Media.DATE_TAKEN, start.plusSeconds(minutes * 60).toEpochMilli())
    }

    /** A signed-in account with auto photos, a tracker tour of an hour with its import, three gallery images. */
    private suspend fun seed(): Pair<String, String> {
        server.addAccount("ana@example.org", "richtig123")
        app.settings.setServer(server.url)
        app.settings.setLogin("ana@example.org", app.apiClient.login(server.url, "ana@example.org", "richtig123", "Test"))
        app.settings.setAutoPhotos(true)
        val tour = server.addTour("ana@example.org", "Alpha")
        server.setTimes(tour, start, start.plusSeconds(3600))
        val import = server.addImport("ana@example.org", tour)
        // The fake provider is registered under the MediaStore authority, so inserts and the app's
        // gallery queries run in memory.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        // At 30 minutes in the camera folder: a match. At 31 minutes in the screenshots folder:
        // inside the window but excluded. At 90 minutes: past the one-hour end.
        listOf(
            photo("IMG_0001.jpg", "DCIM/Camera/", 30), photo("Shot_0002.png", "Pictures/Screenshots/", 31),
            photo("IMG_0003.jpg", "DCIM/Camera/", 90),
        ).forEach { app.contentResolver.insert(Images.Media.EXTERNAL_CONTENT_URI, it) }
        // Without READ_MEDIA_IMAGES the gallery query would not be allowed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        return tour to import
    }

    @Test
    fun backfillUploadsTheMatchingPhotoAndNotTheOthers() = runBlocking {
        val (tour, import) = seed()

        val worker = TestListenableWorkerBuilder<PhotoBackfillWorker>(app)
            .setInputData(workDataOf(PhotoBackfillWorker.INPUT_TOUR_ID to tour, PhotoBackfillWorker.INPUT_IMPORT_ID to import))
            .build()
        // doWork runs synchronously here, so the uploads and notifications are done once it
        // returns.
        assertEquals(ListenableWorker.Result.success(), worker.doWork())

        assertEquals(listOf("IMG_0001.jpg"), server.mediaFiles(tour))
        // Once the worker has succeeded, the import is no longer among the pending ones.
        assertTrue(app.apiClient.trackerPendingImports(quittieren = false).isEmpty())
        // Only the report stays; the progress is gone.
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // android.text is the notification's main text. Only one notification remains.
        assertEquals(listOf("Ein Foto aus deiner Galerie ergänzt"), notifications.map { it.extras.getString("android.text") })
    }

    @Test
    fun suggestionOnAServerTourPageAddsTheMatchingPhoto() = runBlocking {
        val (tour, _) = seed()
        // With auto photos off, nothing is uploaded until the suggestion's add button is tapped.
        app.settings.setAutoPhotos(false)
        // The last lambda supplies the language tag de.
        val model = ServerTourViewModel(app.repository, app.apiClient, app.appScope, tour) { "de" }
        compose.setContent { ServerTourScreen(model, {}, {}) }
        fun until(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        until("Ein Foto aus deiner Galerie passt zu dieser Tour")
        compose.onNodeWithText("Hinzufügen").performClick()
        until("Ein Foto ergänzt")
        assertEquals(listOf("IMG_0001.jpg"), server.mediaFiles(tour))
    }

    @Test
    fun matchingKeepsCameraImagesInsideTheWindowOnceEach() {
        // The window runs inclusively from the tour's start to its end.
        assertEquals(100L..200L, searchWindow(100, 200))
        // Each item uses its time as its id. The folder defaults to Camera.
        fun item(name: String, at: Long, folder: String = "Camera") = GalleryItem(at, name, at, folder = folder)
        // Window 100_000 to 200_000 with 170_000 already known. late.jpg lies 1 ms past the end,
        // wa.jpg is in a WhatsApp folder, clip.mp4 is not an image, and known.jpg, 500 ms from a
        // known time, counts as already present.
        val found = matchingImages(
            listOf(
                item("b.jpg", 200_000), item("a.jpg", 100_000), item("late.jpg", 200_001),
                item("wa.jpg", 150_000, "DCIM/WhatsApp"), item("clip.mp4", 150_000), item("known.jpg", 170_500),
            ),
            100_000, 200_000, setOf(170_000),
        )
        // The two matches come back ordered by time, although b.jpg was listed first.
        assertEquals(listOf("a.jpg", "b.jpg"), found.map { it.fileName })
    }
}
