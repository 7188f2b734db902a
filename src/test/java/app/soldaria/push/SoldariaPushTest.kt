package app.soldaria.push

import app.soldaria.SoldariaApp
import app.soldaria.stubs.SoldariaServerStub
import app.soldaria.ui.signOut
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SoldariaPushTest {
    private val server = SoldariaServerStub().start()
    private val app = RuntimeEnvironment.getApplication() as SoldariaApp

    @After
    fun stop() = server.stop()

    @Test
    fun registeredAddressReachesTheServerAndSignOutDropsTheLogin() = runBlocking {
        server.addAccount("ana@example.org", "richtig123")
        app.settings.setServer(server.url)
        app.settings.setLogin("ana@example.org", app.apiClient.login(server.url, "ana@example.org", "richtig123", "Test"))

        Robolectric.buildService(SoldariaPushService::class.java).create().get().onRegistered("fid-1")
        for (i in 0 until 100) if (server.devices("ana@example.org").isEmpty()) Thread.sleep(50)
        assertEquals(setOf("fid-1"), server.devices("ana@example.org"))

        // Without Firebase the device stays known to the server; the login goes all the same.
        assertFalse(SoldariaPush.available(app))
        signOut(app)
        val account = app.settings.currentAccount()
        assertNull(account.apiToken)
        assertFalse(account.tokenRevoked)
        assertEquals(server.url, account.serverUrl)
    }
}
