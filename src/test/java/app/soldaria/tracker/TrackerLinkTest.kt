package app.soldaria.tracker

import app.soldaria.SoldariaApp
import app.soldaria.stubs.SoldariaServerStub
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackerLinkTest {

    @Test
    fun completionIsReadOnlyFromACompleteTrackerReturn() {
        assertEquals(
            TrackerCompletion("alpha", "s 1", "k"),
            completionFromDeepLink("soldaria://tracker?provider=alpha&state=s%201&ticket=k"),
        )
        assertNull(completionFromDeepLink("soldaria://tracker?provider=alpha&error=denied"))
        assertNull(completionFromDeepLink("soldaria://feedback?provider=alpha&state=s&ticket=k"))
        assertNull(completionFromDeepLink("https://tracker?provider=alpha&state=s&ticket=k"))
        assertNull(completionFromDeepLink(null))
    }

    @Test
    fun serversAuthorisationRedirectsToAReturnThatConnects() = runBlocking {
        val server = SoldariaServerStub().start()
        val app = RuntimeEnvironment.getApplication() as SoldariaApp
        server.addAccount("ana@example.org", "richtig123")
        app.settings.setServer(server.url)
        app.settings.setLogin("ana@example.org", app.apiClient.login(server.url, "ana@example.org", "richtig123", "Test"))

        val page = URL(app.apiClient.trackerAuthorizationUrl("alpha")).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        val completion = completionFromDeepLink(page.getHeaderField("Location"))!!
        app.apiClient.trackerComplete(completion.provider, completion.state, completion.ticket)
        assertTrue(app.apiClient.trackerProviders().single { it.id == "alpha" }.connected)
        server.stop()
    }
}
