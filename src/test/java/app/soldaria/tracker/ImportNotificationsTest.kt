package app.soldaria.tracker

import android.app.NotificationManager
import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.soldaria.SoldariaApp
import app.soldaria.push.SoldariaPushService
import app.soldaria.stubs.SoldariaServerStub
import app.soldaria.upload.TrackerImport
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImportNotificationsTest {
    private val server = SoldariaServerStub().start()
    private val app = RuntimeEnvironment.getApplication() as SoldariaApp

    @After
    fun stop() = server.stop()

    @Test
    fun importFinishedPushPostsTheNotificationAndEnqueuesTheBackfill() = runBlocking {
        server.addAccount("ana@example.org", "richtig123")
        app.settings.setServer(server.url)
        app.settings.setLogin("ana@example.org", app.apiClient.login(server.url, "ana@example.org", "richtig123", "Test"))
        val tour = server.addTour("ana@example.org", "Alpha")
        server.addImport("ana@example.org", tour)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

        val service = Robolectric.buildService(SoldariaPushService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("soldaria").addData("type", "import-finished").build())

        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun works() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("photo-backfill-$tour").get()
        for (i in 0 until 100) if (manager.allNotifications.isEmpty() || works().isEmpty()) Thread.sleep(50)
        assertEquals("Neue Tour von deinem Tracker", manager.allNotifications.single().extras.getString("android.title"))
        assertEquals(1, works().size)
    }

    @Test
    fun describeToursCountsToursAndNamesAddedPhotos() {
        fun import(tourId: String?) = TrackerImport("i", "alpha", "done", tourId, null)
        assertNull(describeTours(app, listOf(import(null))))
        assertEquals("Neue Tour von deinem Tracker" to null, describeTours(app, listOf(import("t1"), import(null))))
        val (title, extra) = describeTours(app, listOf(import("t1"), import("t2")), photos = 3)!!
        assertEquals("2 neue Touren von deinem Tracker", title)
        assertTrue(extra!!.startsWith("3 Fotos"))
    }
}
