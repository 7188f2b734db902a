/*
 * Drives the sign-in, register and onboarding screens through Compose against SoldariaServerStub
 * on a fixed-size Robolectric screen. show points the settings at the server and hosts EntryFlow.
 * The current step lives in a Compose state field, so the flow's onStep callback moves it as the
 * app root would and the tests can read where it went. Network answers are posted to the main
 * looper, so waitUntil idles Compose before every check. Each test ends by stopping the server.
 */
package app.soldaria.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.soldaria.SoldariaApp
import app.soldaria.stubs.SoldariaServerStub
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EntryFlowTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val server = SoldariaServerStub().start()
    private val app = RuntimeEnvironment.getApplication() as SoldariaApp
    /**
     * Snapshot state, so setting it from onStep recomposes EntryFlow with the new step.
     */
    private var step by mutableStateOf(EntryStep.DOOR)

    @After
    fun stop() = server.stop()

    /** Hosts the entry flow at [start] against the stub, the step kept as AppRoot keeps it. */
    private fun show(start: EntryStep) {
        // Stored before composing, so the flow's first requests already go to this server.
        runBlocking { app.settings.setServer(server.url) }
        step = start
        compose.setContent { SoldariaTheme { EntryFlow(app, step, onStep = { step = it }, onDone = {}) } }
    }

    /**
     * Requires a click action as well, so only the clickable node carrying the text matches.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    // Each check first lets the main looper run what the network answers posted.
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * Substring matching lets a check find a phrase inside a longer message, such as the server's
     * error text.
     */
    private fun waitFor(text: String) = waitUntil {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun signInShowsTheServersErrorThenStoresTheToken() {
        server.addAccount("ana@example.org", "richtig123")
        show(EntryStep.LOGIN)
        compose.onNodeWithText("E-Mail").performTextInput("ana@example.org")
        compose.onNodeWithText("Passwort").performTextInput("falsch")
        button("Anmelden").performClick()
        // The server's own error text appears on the screen.
        waitFor("wrong email or password")

        // Replaces the field's content rather than appending, so it holds only the correct
        // password.
        compose.onNodeWithText("Passwort").performTextReplacement("richtig123")
        button("Anmelden").performClick()
        // Success leaves nothing visible to wait for here, so the test waits until the token is
        // stored in settings.
        waitUntil { runBlocking { app.settings.currentAccount().apiToken } != null }
    }

    @Test
    fun registerWaitsInTheMailboxUntilVerifiedThenOpensATracker() {
        show(EntryStep.REGISTER)
        compose.onNodeWithText("E-Mail").performTextInput("neu@example.org")
        compose.onNodeWithText("Passwort").performTextInput("Wanderweg-2026!")
        button("Konto anlegen").performClick()
        waitFor("Gesendet an")
        // The flow moved itself to the mailbox step through onStep.
        assertEquals(EntryStep.MAILBOX, step)

        // The link from the mail; the mailbox notices at its next poll.
        URL(server.verificationLink("neu@example.org")).readText()
        // Moves the main looper's clock on by four seconds, so the delayed poll can run without
        // real waiting.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        waitFor("Alpha Tracker")
        assertEquals(EntryStep.WATCH, step)
        compose.onNodeWithText("E-Mail bestätigt").assertExists()

        compose.onNodeWithText("Alpha Tracker").performClick()
        // Opening the tracker starts another activity, which Robolectric records instead of
        // launching.
        waitUntil { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val opened = shadowOf(compose.activity).nextStartedActivity.dataString!!
        // Only the prefix is compared; the state parameter's value is not checked.
        assertTrue(opened, opened.startsWith("${server.url}/tracker/alpha/authorize?state="))
    }

    @Test
    fun onboardingPagesThroughAndStoresThatItIsDone() {
        // The screen is hosted without EntryFlow, so onDone stores the completion itself.
        compose.setContent { SoldariaTheme { OnboardingScreen(onDone = { runBlocking { completeOnboarding(app) } }) } }
        button("Weiter").performClick()
        button("Weiter").performClick()
        // Three pages: two taps on Weiter, then the last page's button.
        button("Los geht’s").performClick()
        waitUntil { runBlocking { app.settings.currentAccount() }.onboardingDone }
    }
}
