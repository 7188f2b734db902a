package app.soldaria.push

import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import app.soldaria.SoldariaApp
import app.soldaria.stubs.PlayServicesStub
import app.soldaria.stubs.SoldariaServerStub
import app.soldaria.ui.EntryStep
import app.soldaria.ui.StartDestination
import app.soldaria.ui.signOut
import app.soldaria.ui.startDestination
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.components.ComponentDiscoveryService
import com.google.firebase.installations.FirebaseInstallations
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SoldariaPushTest {
    private val server = SoldariaServerStub().start()
    private val app = RuntimeEnvironment.getApplication() as SoldariaApp

    @After
    fun stop() {
        server.stop()
        FirebaseApp.getApps(app).forEach { it.delete() }
    }

    /** Firebase as a configured build would bring it: the merged manifest's registrars and the project's options. */
    private fun firebase() {
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            name = ComponentDiscoveryService::class.java.name
            packageName = app.packageName
            metaData = Bundle().apply {
                listOf("installations.FirebaseInstallationsRegistrar", "messaging.FirebaseMessagingRegistrar", "datatransport.TransportRegistrar")
                    .forEach { putString("com.google.firebase.components:com.google.firebase.$it", "com.google.firebase.components.ComponentRegistrar") }
            }
        })
        FirebaseApp.initializeApp(
            app, FirebaseOptions.Builder().setApplicationId("1:1:android:1").setProjectId("soldaria").setApiKey("AIzaSyaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa").build(),
        )
    }

    /** Runs [job] on the main thread as the app does, while the main looper carries Play services' answers. */
    private fun <T> onMain(job: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.Main).async { job() }
        while (!result.isCompleted) Thread.sleep(10).also { shadowOf(Looper.getMainLooper()).idle() }
        return runBlocking { result.await() }
    }

    @Test
    fun registeredAddressReachesTheServerAndSignOutUnregistersIt() = runBlocking {
        assertFalse(SoldariaPush.available(app))
        server.addAccount("ana@example.org", "richtig123")
        app.settings.setServer(server.url)
        app.settings.setLogin("ana@example.org", app.apiClient.login(server.url, "ana@example.org", "richtig123", "Test"))
        app.settings.markOnboardingDone()
        firebase()
        val gms = PlayServicesStub().install(app)

        assertTrue(onMain { SoldariaPush.enable(app) })
        val fid = FirebaseInstallations.getInstance().id.await()
        assertEquals(setOf(fid), gms.tokens.keys)
        assertEquals(setOf(fid), server.devices("ana@example.org"))

        onMain { signOut(app) }
        assertTrue(server.devices("ana@example.org").isEmpty())
        assertTrue(gms.tokens.isEmpty())
        val account = app.settings.currentAccount()
        assertNull(account.apiToken)
        assertFalse(account.tokenRevoked)
        assertEquals(server.url, account.serverUrl)
        assertEquals(StartDestination.ENTRY, startDestination(account, EntryStep.DOOR))
    }
}
