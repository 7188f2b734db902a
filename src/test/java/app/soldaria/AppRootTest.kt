/*
 * Drives MainActivity end to end under Robolectric on a fixed 411 by 891 dp screen, against a
 * SoldariaServerStub started for each test instance and stopped after each test. Each test first
 * writes the app's settings (server, onboarding, login) directly through the application object.
 * Only then does it launch the activity, through an Intent like the ones shortcuts, links and
 * shares deliver. Progress is checked by waiting for German UI text to appear in the Compose
 * semantics tree. The test never waits on internal callbacks.
 */
package app.soldaria

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.soldaria.data.TourType
import app.soldaria.importing.ImportIntent
import app.soldaria.recording.RecordIntent
import app.soldaria.recording.RecordingService
import app.soldaria.recording.RecordingState
import app.soldaria.stubs.SoldariaServerStub
import app.soldaria.ui.linkTarget
import app.soldaria.ui.shellTarget
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppRootTest {
    /**
     * The empty rule creates no activity of its own. It only watches the Compose hierarchy of
     * whatever ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for every test, so each test gets its own stub with its own URL
     * and accounts.
     */
    private val server = SoldariaServerStub().start()
    private val app = RuntimeEnvironment.getApplication() as SoldariaApp

    @After
    fun stop() = server.stop()

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) = ActivityScenario.launch<MainActivity>(intent)

    /**
     * Matches by substring and polls for up to 10 seconds. A timeout throws and fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.waitForIdle()
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The order matters: the server URL comes first, so that login and the stored account point at
     * the stub. Passing a token skips the real login and stores that string unchanged, which lets
     * a test plant a token the stub never issued.
     */
    private fun signIn(token: String? = null) = runBlocking {
        app.settings.setServer(server.url)
        app.settings.markOnboardingDone()
        server.addAccount("ana@example.org", "richtig123")
        app.settings.setLogin("ana@example.org", token ?: app.apiClient.login(server.url, "ana@example.org", "richtig123", "Test"))
    }

    @Test
    fun freshInstallStartsWithTheFirstRunPages() {
        // Only the server is set and onboarding is not marked done, so the first-run pages with
        // their skip button must appear.
        runBlocking { app.settings.setServer(server.url) }
        launch()
        waitFor("Überspringen")
    }

    @Test
    fun signedInShowsTheTabPagesAndAFeedbackLinkOpensItsScreen() {
        signIn()
        // resolved as Android would, through the packaged manifest's filters
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("soldaria://feedback?kind=bug"))
        // The link is resolved through the manifest's intent filters, as the system would resolve
        // it. The !! fails the test when no activity matches.
        val target = app.packageManager.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo
        assertEquals(MainActivity::class.java.name, target.name)
        // setClassName makes the intent explicit for the launch but keeps its data URI, so the
        // activity still sees the feedback link.
        launch(link.setClassName(target.packageName, target.name))
        waitFor("Was möchtest du uns sagen?")
        // The kind=bug query must preselect the matching option on the feedback screen.
        compose.onNodeWithText("Fehler").assertIsSelected()
        waitFor("Meine Touren")
    }

    @Test
    fun theRecordShortcutOpensTheNewTourSheetAndStartsTheChosenTour() {
        signIn()
        // Location permission and an enabled GPS provider are both needed, or the recording could
        // not start after the sheet is confirmed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        launch(Intent(RecordIntent.ACTION_OPEN_RECORDING, null, app, MainActivity::class.java))
        waitFor("Was hast du vor?")
        compose.onNodeWithText("Wandern").performClick()
        // The label occurs more than once on screen, so the last node (the sheet's button) is
        // clicked.
        compose.onAllNodesWithText("Tour starten").onLast().performClick()
        compose.waitForIdle()
        // Robolectric only records started services without running them. Each call takes the next
        // recorded intent and runs it through a fresh RecordingService's onStartCommand. It is
        // called once after the start and once after stop.
        val deliver = { Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1) }
        deliver()
        assertEquals(TourType.HIKE, RecordingState.current.value?.tourType)
        waitFor("Beenden")
        RecordingService.stop(app)
        deliver()
        // The main looper is idled inside the wait, so queued main-thread work can clear the
        // shared recording state.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); RecordingState.current.value == null }
    }

    @Test
    fun aRevokedTokenLeadsBackToTheDoorWithItsNotice() {
        // This token comes from no login, and the test expects the app to drop it from the stored
        // account and show the sign-out notice.
        signIn(token = "abgelaufen")
        launch()
        waitFor("Du wurdest abgemeldet.")
        assertNull(app.settings.lastAccount.apiToken)
    }

    @Test
    fun aSharedGpxReachesTheImportScreen() {
        signIn()
        val share = Intent(Intent.ACTION_SEND, null, app, MainActivity::class.java)
            .setType("application/gpx+xml").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://files/track.gpx"))
        launch(share)
        // pending turning null shows that the shared stream was taken up; only then is the import
        // screen expected.
        compose.waitUntil(10_000) { compose.waitForIdle(); ImportIntent.pending.value == null }
        waitFor("GPX importieren")
    }

    @Test
    fun anAccountLinkOnTheProfilePageOpensTheAccountScreenWithTheSession() {
        signIn()
        // Units are set locally here, so the null check at the end shows that the value was
        // replaced when the account page was left.
        runBlocking { app.settings.setUnits("imperial") }
        val scenario = launch()
        waitFor("Profil")
        compose.onNodeWithText("Profil").performClick()
        // The web view that loaded the server's page at [path].
        fun page(path: String): WebView? {
            var views = emptyList<WebView>()
            scenario.onActivity { views = it.window.decorView.webViews() }
            return views.firstOrNull { shadowOf(it).lastLoadedUrl.orEmpty().startsWith(server.url + path) }
        }
        compose.waitUntil(10_000) { compose.waitForIdle(); page("/profile?") != null }
        val profile = page("/profile?")!!
        // A hand-built request that looks like a user's tap: a GET in the main frame, with a
        // gesture and no redirect.
        val tap = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(server.url + "/account")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true means the app's client handled the navigation itself instead of letting the profile
        // web view load it. The app then has to open its account screen.
        assertTrue(shadowOf(profile).webViewClient.shouldOverrideUrlLoading(profile, tap))
        waitFor("Konto")
        compose.waitUntil(10_000) { compose.waitForIdle(); page("/account?app=1&lang=de") != null }
        // The account page must share the signed-in session through a cookie set for the stub's
        // root URL.
        assertTrue(CookieManager.getInstance().getCookie(server.url + "/").contains("soldaria_session="))
        // Leaving the page takes language and units back from the server's account.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(10_000) { compose.waitForIdle(); runBlocking { app.settings.currentAccount().units } == null }
    }

    /**
     * Searches depth-first and includes the view itself when it is a WebView, so nested layouts
     * are covered.
     */
    private fun View.webViews(): List<WebView> =
        listOfNotNull(this as? WebView) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).webViews() } }.orEmpty())

    @Test
    fun shortcutsAndLinksNameTheirTargets() {
        // Known shortcut actions map to a route name, while the launcher's MAIN action maps to
        // none.
        assertEquals("discover", shellTarget("app.soldaria.OPEN_DISCOVER"))
        assertNull(shellTarget("android.intent.action.MAIN"))
        // A feedback link keeps a known kind as a query and drops an unknown one. Links that do
        // not use the soldaria scheme give null.
        assertEquals("rueckmeldung?kind=idea", linkTarget("soldaria://feedback?kind=idea"))
        assertEquals("rueckmeldung", linkTarget("soldaria://feedback?kind=spam"))
        assertNull(linkTarget("https://soldaria.example/feedback"))
    }
}
