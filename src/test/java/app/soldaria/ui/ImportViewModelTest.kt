/*
 * Checks that ImportViewModel turns a shared GPX file and one photo into a tour on the server.
 * SharedFiles is registered for the shared.files authority, so the content resolver reports a MIME
 * type for each URI. shared writes the real file into the app's files directory and tells the
 * Robolectric resolver to open it. The test signs in, submits and waits for an end state. It then
 * reads the tour back through the API client to compare its title, cover, times, route and
 * distance.
 */
package app.soldaria.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import app.soldaria.SoldariaApp
import app.soldaria.stubs.SoldariaServerStub
import app.soldaria.upload.tourDetail
import java.awt.image.BufferedImage
import java.io.File
import java.time.Instant
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Types shared files by their ending, as another app's provider would. */
class SharedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * Only the type is served: paths ending in .jpg are JPEG and every other path counts as GPX;
     * path!! throws for a URI without a path.
     */
    override fun getType(uri: Uri) = if (uri.path!!.endsWith(".jpg")) "image/jpeg" else "application/gpx+xml"
    /**
     * Queries and writes are not needed here, so these return nothing and change nothing.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ImportViewModelTest {
    private val server = SoldariaServerStub().start()
    private val app = RuntimeEnvironment.getApplication() as SoldariaApp

    @After
    fun stop() = server.stop()

    /**
     * write fills the file first; the URI is then mapped to a new input stream each time it is
     * opened.
     */
    private fun shared(name: String, write: (File) -> Unit): Uri {
        val file = File(app.filesDir, name).also(write)
        return Uri.parse("content://shared.files/$name").also {
            shadowOf(app.contentResolver).registerInputStreamSupplier(it) { file.inputStream() }
        }
    }

    @Test
    fun gpxWithAPhotoBecomesAServerTour() = runBlocking {
        // Must come before submit, so that type lookups on the content URIs reach SharedFiles.
        Robolectric.setupContentProvider(SharedFiles::class.java, "shared.files")
        server.addAccount("ana@example.org", "richtig123")
        app.settings.setServer(server.url)
        app.settings.setLogin("ana@example.org", app.apiClient.login(server.url, "ana@example.org", "richtig123", "Test"))
        val gpx = shared("route.gpx") {
            it.writeText("<gpx><trk><trkseg><trkpt lat=\"47.3\" lon=\"11.4\"><time>2024-06-01T10:00:00Z</time></trkpt>" +
                "<trkpt lat=\"47.4\" lon=\"11.5\"><time>2024-06-01T12:00:00Z</time></trkpt></trkseg></trk></gpx>")
        }
        // A plain 8 by 8 RGB JPEG is enough to count as a photo.
        val photo = shared("gipfel.jpg") { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }

        val model = ImportViewModel(app)
        model.submit(gpx, "Alpen", listOf(photo))
        // Waits for whichever end state comes first, so a failure also ends the wait and shows up
        // in the assert below rather than as a timeout.
        val done = withTimeout(10_000) { model.state.first { it is ImportViewModel.State.Complete || it is ImportViewModel.State.Failed } }

        val tour = app.apiClient.tourList().single()
        assertEquals(ImportViewModel.State.Complete(tour.id), done)
        assertEquals("Alpen", tour.title)
        // The photo became the first medium, m1, and serves as the cover.
        assertEquals("/media/${tour.id}/m1", tour.cover)
        val detail = app.apiClient.tourDetail(tour.id)
        // Start and end are the times of the first and last track points.
        assertEquals(Instant.parse("2024-06-01T10:00:00Z") to Instant.parse("2024-06-01T12:00:00Z"), detail.start to detail.end)
        // Each route point keeps the lat and lon attributes of its GPX point.
        assertEquals(listOf(11.4 to 47.3, 11.5 to 47.4), detail.route.map { it.lng to it.lat })
        // Rounded to one decimal: 0.1° of latitude is about 11.12 km and 0.1° of longitude at 47°
        // north about 7.53 km, so the straight distance is √(123.7 + 56.7) ≈ 13.4 km.
        assertEquals(13.4, Math.round(tour.km!! * 10) / 10.0, 0.0)
    }
}
