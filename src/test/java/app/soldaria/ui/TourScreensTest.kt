/*
 * Exercises the tour screens' view models, and some of their composables, against
 * SoldariaServerStub and a separately built database. signIn runs before every test, so each test
 * starts signed in. Each test builds its view model as the screen would and drives it by calls or
 * by Compose input. It then polls with until, which pumps the main looper, until the server or the
 * local repository shows the expected result. localTour inserts local tours directly, optionally
 * linked to a server id. stop closes both the server and the database after each test.
 */
package app.soldaria.ui

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.children
import app.soldaria.R
import app.soldaria.SoldariaApp
import app.soldaria.data.SoldariaDb
import app.soldaria.data.TourEntity
import app.soldaria.data.TourRepository
import app.soldaria.data.TourStatus
import app.soldaria.stubs.SoldariaServerStub
import app.soldaria.upload.AddMediaItem
import app.soldaria.upload.addMedia
import app.soldaria.upload.tourDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The tour screens' view models against the server stand-in, each as its screen builds it. */
@RunWith(RobolectricTestRunner::class)
class TourScreensTest {
    private val server = SoldariaServerStub().start()
    private val app = RuntimeEnvironment.getApplication() as SoldariaApp
    private val api = app.apiClient
    /**
     * Its own database file: repo and the view models built here use it, while the API client and
     * settings are the app's own.
     */
    private val db = SoldariaDb.build(app, "test.db")
    private val repo = TourRepository(db, app.filesDir)
    private val email = "ana@example.org"

    @get:Rule
    val compose = createComposeRule()

    @Before
    fun signIn() {
        server.addAccount(email, "richtig123")
        runBlocking {
            app.settings.setServer(server.url)
            app.settings.setLogin(email, api.login(server.url, email, "richtig123", "Test"))
        }
    }

    @After
    fun stop() {
        server.stop()
        db.close()
    }

    /** Runs the main looper (view model work) until [done] holds. */
    private fun until(done: () -> Boolean) {
        // until fails with "timed out" after five seconds; the short sleep gives background
        // dispatchers time between looper runs.
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun localTour(id: String, status: TourStatus, serverId: String? = null) = runBlocking {
        // Fixed title Lokal with start 1000 and end 2000 ms, so tests can find the row by that
        // text.
        db.tourDao().insertTour(TourEntity(id, "Lokal", null, 1_000, 2_000, "UTC", status, serverId))
    }

    @Test
    fun tourListShowsBothKindsOpensThemAndSetsVisibilityOnLongPress() {
        val serverId = server.addTour(email, "Runde")
        localTour("lokal", TourStatus.DRAFT)
        val model = StartViewModel(repo, api)
        val opened = mutableListOf<String>()
        // Both open callbacks record into one list, so the assert below checks that the local row
        // opens by its local id and the server row by its server id.
        compose.setContent { ToursScreen(model, {}, {}, { opened += it }, { opened += it }) }
        // The server tour arrives asynchronously, so the test waits until its title is shown
        // before clicking.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Runde").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Lokal").performClick()
        compose.onNodeWithText("Runde").performClick()
        assertEquals(listOf("lokal", serverId), opened)

        // A long press opens the visibility choices, and picking Nicht gelistet must reach the
        // server as unlisted.
        compose.onNodeWithText("Runde").performTouchInput { longClick() }
        compose.onNodeWithText("Nicht gelistet").performClick()
        until { runBlocking { api.tourList() }.single().visibility == "unlisted" }
    }

    @Test
    fun tourPageSavesEditsOnLeaveToTheUploadedTourAndDeleteRemovesIt() {
        val serverId = server.addTour(email, "Runde")
        localTour("t1", TourStatus.UPLOADED, serverId)
        // The trailing lambda supplies the language, and app.appScope lets work go on after the
        // screen leaves composition.
        val model = TourViewModel(repo, api, app.appScope, app, "t1") { "de" }
        var shown by mutableStateOf(true)
        compose.setContent { if (shown) TourScreen(model, {}, {}, {}) }
        // The title field is the editable node showing the local title.
        val titleField = hasText("Lokal") and hasSetTextAction()
        compose.waitUntil(5_000) { compose.onAllNodes(titleField).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(titleField).performTextReplacement("Gipfeltour")
        model.setVisibility(Visibility.PUBLIC)
        // Leaving the page saves the edited title.
        shown = false
        // Lets the removal from composition run, so the screen's leave handling starts the save.
        compose.waitForIdle()
        until {
            val tour = runBlocking { api.tourList() }.single()
            tour.title == "Gipfeltour" && tour.visibility == "public"
        }
        // The save updates the local row as well.
        assertEquals("Gipfeltour", runBlocking { repo.tour("t1") }!!.title)

        var left = false
        // delete reports through the callback once it has finished, and the local row must then be
        // gone.
        model.delete { left = true }
        until { left }
        assertNull(runBlocking { repo.tour("t1") })
    }

    @Test
    fun offlineTextsAndVisibilityStepBackAndTheTextsReachTheServerLater() {
        val serverId = server.addTour(email, "Runde")
        localTour("t1", TourStatus.UPLOADED, serverId)
        // The view models' own scope, so the test knows when their work has ended.
        val work = SupervisorJob()
        // Joining every child job waits until all work launched in this scope so far has ended.
        val settle = { runBlocking { work.children.forEach { it.join() } } }
        val scope = CoroutineScope(work + Dispatchers.Default)
        val model = TourViewModel(repo, api, scope, app, "t1") { "de" }
        // Both view models share the scope, so settle waits for the work of both.
        val page = ServerTourViewModel(repo, api, scope, serverId) { "de" }
        model.loadVisibility()
        // Both have loaded the server's state before the server goes away.
        until { model.visibility.value != null && page.tour.value != null }

        // Starts a second server only to take its address and stops it at once, so requests to
        // that address fail to connect.
        runBlocking { app.settings.setServer(SoldariaServerStub().start().let { gone -> gone.url.also { gone.stop() } }) }
        model.saveTexts("Gipfeltour", null)
        model.setVisibility(Visibility.PUBLIC)
        page.setVisibility(Visibility.PUBLIC)
        settle()
        // Failed changes step back: both views show private again, and the local title stays
        // Lokal.
        assertEquals(listOf("private", "private"), listOf(model.visibility.value!!.key, page.tour.value!!.visibility))
        assertEquals("Lokal", runBlocking { repo.tour("t1") }!!.title)

        runBlocking { app.settings.setServer(server.url) }
        // With the real server set again, saving the texts once more reaches it.
        model.saveTexts("Gipfeltour", null)
        settle()
        assertEquals("Gipfeltour", runBlocking { api.tourList() }.single().title)
    }

    @Test
    fun videoFailureShowsForTheSourceNowPlaying() {
        // Snapshot state, so changing the source recomposes VideoSurface.
        var source by mutableStateOf(Uri.parse("file:///a.mp4"))
        lateinit var host: View
        compose.setContent { host = LocalView.current; VideoSurface(source) }
        // The error is raised only after this switch, so the message must show for the source now
        // playing.
        source = Uri.parse("file:///b.mp4")
        compose.waitForIdle()
        // Depth-first search for the first VideoView in the view tree.
        fun video(v: View): VideoView? = v as? VideoView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::video)
        // Raises an error through the listener that VideoSurface set on its VideoView.
        shadowOf(video(host.rootView)!!).onErrorListener.onError(null, 1, 0)
        compose.onNodeWithText(app.getString(R.string.record_components_video_failed)).assertExists()
    }

    @Test
    fun serverTourEditsCaptionsVisibilityAndDeletes() {
        val serverId = server.addTour(email, "Runde")
        // A photo and then a video are added on the server in this order, so detail.media
        // destructures into photo, then video.
        runBlocking { api.addMedia(listOf(AddMediaItem("a.jpg", "2026-05-01T10:00:00Z"), AddMediaItem("b.mp4", "2026-05-01T10:05:00Z", isVideo = true)), serverId) }
        localTour("t1", TourStatus.UPLOADED, serverId)
        val model = ServerTourViewModel(repo, api, app.appScope, serverId) { "de" }
        until { model.detail.value != null }
        assertEquals("Runde", model.tour.value!!.title)
        val (photo, video) = model.detail.value!!.media
        assertEquals(listOf(false, true), listOf(photo.isVideo, video.isVideo))

        model.setPhotoTitle(photo.id, "Gipfel")
        model.deleteMedium(video.id)
        model.setVisibility(Visibility.PUBLIC)
        // flushEdits sends the title and description; the wait below then checks all four edits on
        // the server.
        model.flushEdits("Große Runde", "Über den Grat")
        until {
            val detail = runBlocking { api.tourDetail(serverId) }
            val tour = runBlocking { api.tourList() }.single()
            detail.media.map { it.caption } == listOf("Gipfel") && detail.description == "Über den Grat" &&
                tour.title == "Große Runde" && tour.visibility == "public"
        }
        // The view model's own detail is refreshed to the server's state after the edits.
        until { model.detail.value!!.media.map { it.caption } == listOf("Gipfel") }

        var left = false
        model.delete { left = true }
        until { left }
        // Deleting removes the server tour and the linked local row.
        assertEquals(emptyList<Any>(), runBlocking { api.tourList() })
        assertNull(runBlocking { repo.tour("t1") })
    }

    @Test
    fun serverTourThatCannotLoadShowsTheError() {
        // t404 names no tour on the server, so loading fails.
        val model = ServerTourViewModel(repo, api, app.appScope, "t404") { "de" }
        until { !model.loading.value }
        // loading turns false on failure too, and error then holds the load-failed text.
        assertEquals(UiText.of(R.string.record_servertour_load_failed), model.error.value)
    }

    @Test
    fun photoCaptionsGoToTheStoreAndTheServerOverlayAndDeleteRemovesTheMedium() {
        val serverId = server.addTour(email, "Runde")
        localTour("t1", TourStatus.UPLOADED, serverId)
        runBlocking {
            // Two photos at 1500 and 1600 ms are registered in order; the asserts below rely on
            // their ids coming out as m1 and m2.
            repo.registerPhoto("t1", "a.jpg", 1_500, null)
            repo.registerPhoto("t1", "b.jpg", 1_600, null)
        }
        val model = PhotoViewModel(repo, api, app.appScope, "t1", "m1")
        // Reads the server's stored edits for the tour; the result is null while no media captions
        // exist.
        val captions = { runBlocking { api.loadEdits(serverId) }["media"]?.jsonObject }
        model.setTitle("m1", "Gipfel")
        until { captions()?.get("m1") != null }
        // The overlay keeps the first caption when the second is set.
        model.setTitle("m2", "Hütte")
        until { captions()?.get("m2") != null }
        // Both captions are kept in the order they were set.
        assertEquals(listOf("Gipfel", "Hütte"), captions()!!.values.map { it.jsonObject["caption"]!!.jsonPrimitive.content })
        assertEquals(listOf("Gipfel", "Hütte"), runBlocking { repo.mediaFlow("t1").first() }.map { it.caption })

        model.delete("m1")
        // Deleting m1 leaves only m2 in the local store.
        until { runBlocking { repo.mediaFlow("t1").first() }.map { it.id } == listOf("m2") }
    }
}
