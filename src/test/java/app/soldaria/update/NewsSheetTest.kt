// Pending: moves to src/test/java/app/soldaria/update/ once update/NewsSheet.kt joins the build (it
// needs TertiaryButton from ui/EntryFlow.kt). Passed with a stand-in TertiaryButton in place.
package app.soldaria.update

import app.soldaria.BuildConfig
import app.soldaria.R
import app.soldaria.SoldariaApp
import app.soldaria.stubs.SoldariaServerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NewsSheetTest {
    /**
     * A new server per test instance, since JUnit builds one per test; stopped after each.
     */
    private val server = SoldariaServerStub().start()
    private val app = RuntimeEnvironment.getApplication() as SoldariaApp

    @After
    fun stop() = server.stop()

    @Test
    fun newsAfterAnUpdateShowsOnceAndNotAgainAfterDone() {
        // setServer suspends, hence runBlocking; it must come before show so the fetch reaches
        // this stub.
        runBlocking { app.settings.setServer(server.url) }
        server.addNews("2026-01-01", "Alt")
        server.addNews("2026-03-01", "Karten offline")
        // Seen up to January under the previous version.
        NewsMemory(app).write(BuildConfig.VERSION_CODE - 1, "2026-01-01")
        // The stored version is one behind the build and seen up to 2026-01-01, so the sheet
        // fetches and keeps only later dates: Karten offline shows, Alt does not.
        val host = ComposeHost()
        host.show { NewsSheetHost(app, recording = false) }
        host.settle { "Karten offline" in host.texts() }
        assertTrue("Karten offline" in host.texts())
        assertFalse("Alt" in host.texts())

        host.click(app.getString(R.string.record_news_continue))
        host.settle { "Karten offline" !in host.texts() }
        assertFalse("Karten offline" in host.texts())
        // Done writes the newest shown date to the shared seen value.
        assertEquals("2026-03-01", newsSeen.value)

        // Shown again in a new start of the same version: nothing.
        val again = ComposeHost()
        // show settles a full 30 rounds, so any fetch would have landed before this check.
        again.show { NewsSheetHost(app, recording = false) }
        assertFalse("Karten offline" in again.texts())
    }
}
