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
    private val app = RuntimeEnvironment.getApplication() as SoldariaApp

    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    // Each check first lets the main looper run what the network answers posted.
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    @Test
    fun onboardingPagesThroughAndStoresThatItIsDone() {
        compose.setContent { SoldariaTheme { OnboardingScreen(onDone = { runBlocking { completeOnboarding(app) } }) } }
        button("Weiter").performClick()
        button("Weiter").performClick()
        button("Los geht’s").performClick()
        waitUntil { runBlocking { app.settings.currentAccount() }.onboardingDone }
    }
}
