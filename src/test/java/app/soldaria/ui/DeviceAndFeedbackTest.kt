/*
 * Checks the device switches and the feedback path. DeviceViewModel must write its two switches
 * into the app's settings. A signed-in sendFeedback call must reach SoldariaServerStub with its
 * kind, sender and the build's version. FeedbackScreen must offer its send button again after a
 * state restore, even while the earlier send never returns. The pure rules behind the feedback
 * form are checked last. Every test runs under Robolectric with its own freshly started server,
 * which stop closes afterwards.
 */
package app.soldaria.ui

import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.soldaria.BuildConfig
import app.soldaria.SoldariaApp
import app.soldaria.stubs.SoldariaServerStub
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceAndFeedbackTest {
    /**
     * Started when the instance is built, so each test method gets its own running server; stop
     * must close it after every test.
     */
    private val server = SoldariaServerStub().start()
    private val app = RuntimeEnvironment.getApplication() as SoldariaApp

    @get:Rule
    val compose = createComposeRule()

    @After
    fun stop() = server.stop()

    @Test
    fun deviceTogglesPersist() = runBlocking {
        val model = DeviceViewModel(app.settings)
        model.setAutoPhotos(true)
        model.setCameraToGallery(false)
        // The setters write asynchronously, so the loop polls up to 100 times (about two seconds
        // of sleep plus looper runs) until both values land; the asserts below then fail plainly
        // if they never did.
        for (i in 0 until 100) {
            // Runs work the view model posted to the main looper before the settings are read.
            shadowOf(Looper.getMainLooper()).idle()
            if (app.settings.currentAccount().autoPhotos && !app.settings.cameraToGallery.first()) break
            Thread.sleep(20)
        }
        assertTrue(app.settings.currentAccount().autoPhotos)
        assertFalse(app.settings.cameraToGallery.first())
    }

    @Test
    fun feedbackReachesTheServerWithTheBuildsVersion() = runBlocking {
        server.addAccount("ana@example.org", "richtig123")
        app.settings.setServer(server.url)
        // A real login against the server provides the token, so sendFeedback goes out signed in
        // and the server sees the sender checked below.
        app.settings.setLogin("ana@example.org", app.apiClient.login(server.url, "ana@example.org", "richtig123", "Test"))
        // Vendor, model, Android version, SDK level and language are passed explicitly, so the
        // context doesn't depend on the Robolectric device.
        val context = appFeedbackContext(BuildConfig.VERSION_NAME, "Google", "Pixel 7", "15", 35, "de")
        app.apiClient.sendFeedback("Karte bleibt leer", feedbackKind("bug"), context)
        // single() also asserts that exactly one feedback entry arrived.
        val sent = server.feedback.single()
        assertEquals("bug", sent["kind"]!!.jsonPrimitive.content)
        assertEquals("ana@example.org", sent["from"]!!.jsonPrimitive.content)
        // The literal has to equal BuildConfig.VERSION_NAME passed above, so it must change
        // whenever the build's version does.
        assertEquals("0.163.0", sent["context"]!!.jsonObject["appVersion"]!!.jsonPrimitive.content)
    }

    @Test
    fun aSendCutOffByRotationCanBeSentAgain() {
        // StateRestorationTester hosts the content so that emulateSavedInstanceStateRestore can
        // later rebuild it from saved state.
        val rotation = StateRestorationTester(compose)
        // The send hangs like a blocking request that cancelling doesn't reach.
        rotation.setContent { FeedbackScreen(send = { _, _, _ -> withContext(NonCancellable) { awaitCancellation() } }, back = {}, kind = "idea") }
        compose.onNode(hasSetTextAction()).performTextInput("Offline-Karten")
        compose.onNodeWithText("Idee senden").performClick()
        // While the send is pending the button with this label is not shown, so it can't be tapped
        // a second time.
        compose.onNodeWithText("Idee senden").assertDoesNotExist()
        rotation.emulateSavedInstanceStateRestore()
        // After the restore the screen no longer waits on the lost send and offers the button
        // again, enabled.
        compose.onNodeWithText("Idee senden").assertIsEnabled()
    }

    @Test
    fun feedbackRules() {
        // The length rule applies to the trimmed text: two letters padded with spaces fail, three
        // letters pass.
        assertFalse(canSendFeedback("  ab  "))
        assertTrue(canSendFeedback("abc"))
        // A missing or unknown kind falls back to question.
        assertEquals("question", feedbackKind(null))
        assertEquals("question", feedbackKind("lob"))
        assertEquals("idea", feedbackKind("idea"))
        assertTrue(offersContext("bug"))
        assertFalse(offersContext("idea"))
        // When the model already begins with the manufacturer's name, here differing only in case,
        // the device string is the model alone rather than both joined.
        assertEquals("samsung SM-G", appFeedbackContext("1", "Samsung", "samsung SM-G", "15", 35, "de")["device"])
        // An empty language adds no key, which leaves exactly these three keys in insertion order.
        assertEquals(listOf("appVersion", "device", "androidVersion"), appFeedbackContext("1", "Google", "Pixel 7", "15", 35, "").keys.toList())
    }
}
