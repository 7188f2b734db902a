package app.soldaria.recording

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.soldaria.SoldariaApp
import app.soldaria.data.TourEntity
import app.soldaria.data.TourStatus
import app.soldaria.data.TrackPointEntity
import app.soldaria.data.TourType
import app.soldaria.widget.WidgetView
import app.soldaria.widget.widgetView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {
    private val app = RuntimeEnvironment.getApplication() as SoldariaApp
    private val locations = app.getSystemService(LocationManager::class.java)

    @Before
    fun grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    private fun uploads(tourId: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork("upload-$tourId").get().size

    /** Runs the main looper until [done] holds; store writes finish on Room's threads. */
    private fun until(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    /** Hands the service the intent the last start or stop sent, as the system would. */
    private fun deliver() {
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1)
    }

    /** Records a new tour as the sheet starts it, feeds [fixes] fixes 100 m apart and stops it. */
    private fun record(fixes: Int): FinishOutcome {
        RecordingService.start(app, TourType.HIKE)
        return recorded(fixes, 0)
    }

    /** Feeds [fixes] fixes to the started recording, which already holds [stored] points, and stops it. */
    private fun recorded(fixes: Int, stored: Int): FinishOutcome {
        deliver()
        until { shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
        val recording = RecordingState.current.value!!
        repeat(fixes) { i ->
            // The platform hands on fixes no closer than the requested interval.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                latitude = 47.0 + (stored + i) * 0.0009
                longitude = 11.0
                accuracy = 5f
                time = recording.startMs + (stored + i) * 2_000L
            })
        }
        until { runBlocking { app.repository.points(recording.tourId).size } == stored + fixes }
        val live = RecordingState.current.value!!
        assertEquals(stored + fixes, live.pointCount)
        assertEquals(stored + fixes, live.track.size)
        assertTrue(widgetView(live) is WidgetView.Running)
        RecordingService.stop(app)
        deliver()
        until { RecordingState.current.value == null }
        assertEquals(WidgetView.Idle, widgetView(RecordingState.current.value))
        return RecordingState.outcome.value!!
    }

    @Test
    fun fedFixesAreStoredAndPublishedAndStopKeepsTheTour() {
        val outcome = record(3)
        assertTrue(outcome.kept)
        val tour = runBlocking { app.repository.tour(outcome.tourId) }!!
        assertEquals(TourStatus.DRAFT, tour.status)
        assertEquals(200.0, tour.distanceM, 5.0)
        assertEquals(1, uploads(outcome.tourId))
    }

    @Test
    fun stopDiscardsATwoPointTour() {
        val outcome = record(2)
        assertEquals(false, outcome.kept)
        assertNull(runBlocking { app.repository.tour(outcome.tourId) })
        assertEquals(0, uploads(outcome.tourId))
    }

    @Test
    fun resumeGoesOnWithTheInterruptedTour() {
        runBlocking {
            app.repository.createTour(TourEntity("t1", null, null, System.currentTimeMillis() - 60_000, null, "Europe/Berlin", TourStatus.RECORDING))
            app.repository.addPoints(List(2) { TrackPointEntity(tourId = "t1", lng = 11.0, lat = 47.0 + it * 0.0009, ele = 0.0, tOffsetS = it * 2.0, accuracyM = 5f) })
        }
        RecordingService.resume(app, "t1")
        val outcome = recorded(1, 2)
        assertEquals(FinishOutcome("t1", true), outcome)
        assertEquals(200.0, runBlocking { app.repository.tour("t1") }!!.distanceM, 5.0)
    }
}
