/*
 * Drives UpdateCheck and UpdateBar together against the stub server, which states the latest
 * release, and the Play update stub, watching the shared update gate and the texts on screen. Each
 * test gets a fresh host and server from the field initializers, then the init block points
 * settings at that server before any content shows.
 */
package app.soldaria.update

import app.soldaria.BuildConfig
import app.soldaria.R
import app.soldaria.SoldariaApp
import app.soldaria.stubs.PlayUpdateStub
import app.soldaria.stubs.SoldariaServerStub
import com.google.android.play.core.install.model.AppUpdateType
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
class UpdateCheckTest {
    private val server = SoldariaServerStub().start()
    private val app = RuntimeEnvironment.getApplication() as SoldariaApp
    private val gate = app.updateGate
    private val host = ComposeHost()

    init {
        runBlocking { app.settings.setServer(server.url) }
    }

    @After
    fun stop() = server.stop()

    private fun showCheckAndBar() = host.show {
        UpdateCheck(app, busy = false)
        UpdateBar(app, busy = false)
    }

    @Test
    fun withoutUpdateNothingShows() {
        showCheckAndBar()
        // Null until Play has answered; 0 is the value it takes when Play offers nothing.
        host.settle { gate.playVersion.value != null }
        assertEquals(0L, gate.playVersion.value)
        assertEquals(emptyList<String>(), host.texts())
        assertFalse(PlayUpdateStub.fake.isConfirmationDialogVisible)
    }

    @Test
    fun newerReleaseShowsTheHintThenPlaysFlexibleFlowOncePerVersion() {
        val neu = BuildConfig.VERSION_CODE + 1000
        server.appVersionCode = neu
        showCheckAndBar()
        // Play offers nothing yet: the server's release alone brings the store hint.
        val hint = app.getString(R.string.record_update_available)
        host.settle { hint in host.texts() }
        assertTrue(hint in host.texts())

        // Play now offers the same version as flexible; the resume in returnToApp makes the check
        // ask Play again.
        PlayUpdateStub.fake.setUpdateAvailable(neu.toInt(), AppUpdateType.FLEXIBLE)
        host.returnToApp()
        host.settle { PlayUpdateStub.fake.isConfirmationDialogVisible }
        assertTrue(PlayUpdateStub.fake.isConfirmationDialogVisible)
        // The gate records the version asked about, which also hides the store hint for it.
        assertEquals(neu, gate.asked.value?.versionCode)
        assertFalse(hint in host.texts())

        // Declined: neither the return from the flow nor a later resume asks for the same version.
        PlayUpdateStub.fake.userRejectsUpdate()
        // Two resumes: the first stands for returning from the flow, the second for a later visit.
        host.returnToApp()
        host.returnToApp()
        assertFalse(PlayUpdateStub.fake.isConfirmationDialogVisible)
    }
}
