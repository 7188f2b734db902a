package app.soldaria.recording

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.soldaria.SoldariaApp
import app.soldaria.data.TourEntity
import app.soldaria.data.TourStatus
import app.soldaria.data.TrackPointEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InterruptionsTest {
    private val app = RuntimeEnvironment.getApplication() as SoldariaApp

    private fun interrupted(id: String, startMs: Long, points: Int) = runBlocking {
        app.repository.createTour(TourEntity(id, null, null, startMs, null, "Europe/Berlin", TourStatus.RECORDING))
        app.repository.addPoints(List(points) { TrackPointEntity(tourId = id, lng = 11.0, lat = 47.0 + it * 0.001, ele = 500.0, tOffsetS = it * 10.0, accuracyM = 5f) })
    }

    private fun status(id: String) = runBlocking { app.repository.tour(id)?.status }

    @Test
    fun triageAsksAboutTheFreshClosesTheStaleDiscardsTheEmptyAndTheNoticeFinishes() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val now = System.currentTimeMillis()
        interrupted("stale", now - 3 * 3_600_000, 5)
        interrupted("fresh", now - 5 * 60_000, 5)
        interrupted("empty", now - 60_000, 2)

        assertEquals("fresh", runBlocking { Interruptions.triage(app) })
        assertEquals(TourStatus.DRAFT, status("stale"))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("upload-stale").get().size)
        assertEquals(TourStatus.RECORDING, status("fresh"))
        assertNull(status("empty"))
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(1, notices.allNotifications.size)

        // The notice's finish action reaches the receiver, which finishes the asked-about tour.
        app.sendBroadcast(Intent(app, InterruptionReceiver::class.java).setAction(InterruptionReceiver.ACTION_FINISH))
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (status("fresh") == TourStatus.DRAFT) return@repeat
            Thread.sleep(20)
        }
        assertEquals(TourStatus.DRAFT, status("fresh"))
        assertEquals(0, notices.allNotifications.size)
    }
}
