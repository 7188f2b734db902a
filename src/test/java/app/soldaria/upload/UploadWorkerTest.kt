/*
 * Runs the real upload worker under the WorkManager test driver against the stub server, starting
 * from a recorded tour set up before each test: a real login, one tour with two points and one
 * registered photo. run enqueues the upload through the detail screen's model, releases the work's
 * constraints and polls until the work finishes or is waiting to retry; the tests then check the
 * tour row and what the server holds.
 */
package app.soldaria.upload

import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.soldaria.SoldariaApp
import app.soldaria.data.MediumUploadStatus
import app.soldaria.data.SoldariaDb
import app.soldaria.data.TourEntity
import app.soldaria.data.TourStatus
import app.soldaria.data.TrackPointEntity
import app.soldaria.stubs.SoldariaServerStub
import app.soldaria.ui.PhotoViewModel
import app.soldaria.ui.TourViewModel
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    private val server = SoldariaServerStub().start()
    private val app = RuntimeEnvironment.getApplication() as SoldariaApp
    private val repository = app.repository

    @Before
    fun recordedTour() = runBlocking {
        // A SynchronousExecutor runs work on the calling thread; this has to happen before
        // anything enqueues work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server.addAccount("ana@example.org", "richtig123")
        app.settings.setServer(server.url)
        app.settings.setLogin("ana@example.org", app.apiClient.login(server.url, "ana@example.org", "richtig123", "Test"))
        val dao = SoldariaDb.build(app).tourDao()
        dao.insertTour(TourEntity("t1", "Runde", null, 1_000_000, 1_600_000, "Europe/Berlin", TourStatus.DRAFT))
        // The points are 300 s apart, 0.0045° of latitude (about 0.5 km) and 30 m higher, which is
        // what the distance and gain checks expect.
        dao.insertPoints(listOf(0.0 to 47.3, 300.0 to 47.3045).map { (t, lat) -> TrackPointEntity(tourId = "t1", lng = 8.5, lat = lat, ele = 400.0 + t / 10, tOffsetS = t, accuracyM = 5f) })
        File(repository.photoDir("t1"), "a.jpg").apply { parentFile!!.mkdirs() }.writeText("jpeg")
        repository.registerPhoto("t1", "a.jpg", 1_100_000, 8.5 to 47.3)
    }

    @After
    fun stop() = server.stop()

    /** Uploads from the detail screen's model (or lets the retry run) until the work ends or waits to retry. */
    private fun run(start: Boolean = true): WorkInfo {
        if (start) TourViewModel(repository, app.apiClient, app.appScope, app, "t1") { "de" }.upload("Runde", null)
        val work = WorkManager.getInstance(app)
        // !! because the driver exists only after initializeTestWorkManager.
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        var met = false
        // Up to 200 rounds of 25 ms. The first time the work is seen, its constraints are
        // released, and on the retry run also its delay; after that the loop returns once the work
        // has finished or is enqueued again with more attempts behind it than the run started with
        // (0 on the first run, 1 on the retry), which means an attempt ended in a retry.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = work.getWorkInfosForUniqueWork("upload-t1").get().singleOrNull()
            if (info != null && !met) {
                if (!start) driver.setInitialDelayMet(info.id)
                driver.setAllConstraintsMet(info.id)
                met = true
            } else if (info != null && (info.state.isFinished ||
                    info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > (if (start) 0 else 1))) return info
            Thread.sleep(25)
        }
        error("upload did not end")
    }

    /**
     * Reads the tour anew on every call, so each assertion sees the current row.
     */
    private fun tour() = runBlocking { repository.tour("t1")!! }

    @Test
    fun uploadedTourCarriesItsServerIdAndShowsInTheServerList() = runBlocking {
        assertEquals(WorkInfo.State.SUCCEEDED, run().state)
        val serverTour = app.apiClient.tourList().single()
        assertEquals(TourStatus.UPLOADED to serverTour.id, tour().status to tour().serverId)
        assertEquals("Runde", serverTour.title)
        assertEquals("/media/${serverTour.id}/m1", serverTour.cover)
        val detail = app.apiClient.tourDetail(serverTour.id)
        assertEquals(Instant.ofEpochMilli(1_000_000) to Instant.ofEpochMilli(1_600_000), detail.start to detail.end)
        assertEquals(listOf(47.3, 47.3045), detail.route.map { it.lat })
        assertEquals(0.5 to 30.0, serverTour.km!!.let { Math.round(it * 100) / 100.0 } to serverTour.gainM)
        assertEquals(listOf(MediumUploadStatus.UPLOADED), repository.media("t1").map { it.uploadStatus })
    }

    @Test
    fun captionSetInFullscreenLandsOnTheUploadedMedium() = runBlocking {
        run()
        PhotoViewModel(repository, app.apiClient, app.appScope, "t1", "m1").setTitle("m1", "Gipfel")
        val caption = { runBlocking { app.apiClient.tourDetail(tour().serverId!!).media.single().caption } }
        // The caption reaches the server in the background, so it is polled for up to about 5 s.
        repeat(100) { if (caption() != "Gipfel") Thread.sleep(50) }
        assertEquals("Gipfel", caption())
    }

    @Test
    fun expiredSessionFailsWithTheSessionText() = runBlocking {
        // Replaces the token with one the server rejects.
        app.settings.setLogin("ana@example.org", "abgelaufen")
        assertEquals(WorkInfo.State.FAILED, run().state)
        assertEquals(TourStatus.FAILED to TourIssue.SESSION_EXPIRED.store(), tour().status to tour().error)
    }

    @Test
    fun serverFaultRetriesAndTheRetryUploads() {
        // 500 is not a final error, so the work is enqueued for a retry and the tour stays
        // UPLOADING; null lets the retry through.
        server.uploadStatus = 500
        assertEquals(WorkInfo.State.ENQUEUED, run().state)
        assertEquals(TourStatus.UPLOADING, tour().status)
        server.uploadStatus = null
        assertEquals(WorkInfo.State.SUCCEEDED, run(start = false).state)
        assertEquals(TourStatus.UPLOADED, tour().status)
    }

    @Test
    fun tooFewPointsFailAtOnce() = runBlocking {
        SoldariaDb.build(app).tourDao().deletePoints("t1")
        // The work itself succeeds; the problem is stored only as the tour's error.
        assertEquals(WorkInfo.State.SUCCEEDED, run().state)
        assertEquals(TourIssue.TOO_FEW_POINTS.store(), tour().error)
    }
}
