/*
 * Exercises ApiClient against the stub server: login and the token kept in settings, the revoking
 * of a token the server rejects, and two calls whose answers are read back. signIn is the shared
 * setup for calls that need an account; the other tests set server and login themselves.
 */
package app.soldaria.upload

import app.soldaria.SoldariaApp
import app.soldaria.stubs.SoldariaServerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = SoldariaServerStub().start()
    private val app = RuntimeEnvironment.getApplication() as SoldariaApp
    private val settings = app.settings
    private val api = app.apiClient

    @After
    fun stop() = server.stop()

    private suspend fun signIn(): String {
        server.addAccount("ana@example.org", "richtig123")
        settings.setServer(server.url)
        val token = api.login(server.url, "ana@example.org", "richtig123", "Test")
        settings.setLogin("ana@example.org", token)
        return token
    }

    @Test
    fun wrongPasswordFailsRightOneGivesTheStoredToken() = runBlocking {
        server.addAccount("ana@example.org", "richtig123")
        // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking.
        val error = assertThrows(ApiError::class.java) {
            runBlocking { api.login(server.url, "ana@example.org", "falsch", "Test") }
        }
        assertEquals(401, error.status)
        assertEquals("wrong email or password", error.detail)
        // A failed login leaves no token behind.
        assertNull(settings.currentAccount().apiToken)

        val token = signIn()
        assertEquals(token, settings.currentAccount().apiToken)
        assertEquals("ana@example.org", api.accountState().email)
    }

    @Test
    fun unauthorisedCallRevokesTheStoredToken() = runBlocking {
        settings.setServer(server.url)
        settings.setLogin("ana@example.org", "abgelaufen")
        // A token the server does not know gives 401, after which settings mark the account
        // revoked and drop the token.
        assertEquals(401, assertThrows(ApiError::class.java) { runBlocking { api.accountState() } }.status)
        val account = settings.currentAccount()
        assertTrue(account.tokenRevoked)
        assertNull(account.apiToken)
    }

    @Test
    fun extensionsReadTheServersAnswers() = runBlocking {
        signIn()
        val tourId = server.addTour("ana@example.org", "Runde")
        val ids = api.addMedia(
            listOf(AddMediaItem("a.jpg", "2026-05-01T10:00:00Z"), AddMediaItem("b.mp4", "2026-05-01T10:05:00Z", isVideo = true)),
            tourId,
        )
        assertEquals(2, ids.toSet().size)
        assertTrue(ids.none { it.isEmpty() })
        // The zone name comes back as the stub states it; Etc/GMT-1 is UTC+1, the sign being
        // reversed in these names.
        assertEquals("Etc/GMT-1", api.zoneAt(52.52, 13.4))
    }
}
