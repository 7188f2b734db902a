/*
 * Runs WebScreen and PlayerScreen in a Robolectric activity against SoldariaServerStub, with a
 * signed-in account set up in init before any test. Requests are built by hand with get and passed
 * to WebFetcher.intercept or to the view's WebViewClient. Cookies are read from CookieManager.
 * until pumps the main looper in 10 ms steps for up to 300 rounds. show builds and sets up a new
 * activity and keeps its controller, so that stop can destroy it, idle the looper and then stop
 * the server.
 */
package app.soldaria.ui

import android.animation.ValueAnimator
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.soldaria.SoldariaApp
import app.soldaria.stubs.SoldariaServerStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer


@RunWith(RobolectricTestRunner::class)
class WebScreenTest {
    private val server = SoldariaServerStub().start()
    private val app = RuntimeEnvironment.getApplication() as SoldariaApp

    init {
        // The skeleton's shimmer would run for ever.
        ValueAnimator.setDurationScale(0f)
        // Frames come with the clock, so animations end.
        ShadowChoreographer.setPaused(true)
        // With frames paused, one frame comes per 16 ms of looper time, so the idleFor calls in
        // until move animations forward.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        server.addAccount("ana@example.org", "richtig123")
        runBlocking {
            app.settings.setServer(server.url)
            app.settings.setLogin("ana@example.org", app.apiClient.login(server.url, "ana@example.org", "richtig123", "Test"))
            app.settings.currentAccount()
        }
    }

    /**
     * Set by show and destroyed in stop.
     */
    private var shown: org.robolectric.android.controller.ActivityController<ComponentActivity>? = null

    @After
    fun stop() {
        // Ends the screens' coroutines before the next test.
        shown?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }

    /** A GET as the page would send it. */
    private fun get(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = mainFrame
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /**
     * Reads the whole response body, which can be consumed only once.
     */
    private fun WebResourceResponse.text() = data.readBytes().decodeToString()

    private fun until(what: String, done: () -> Boolean) {
        repeat(300) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        // Fails with the awaited name after 300 rounds of 10 ms looper time plus a 5 ms sleep
        // each.
        fail("never: $what")
    }

    /**
     * The cookie string for the server's root, or null when none is set.
     */
    private fun session() = CookieManager.getInstance().getCookie(server.url + "/")

    /**
     * setup brings the activity to the resumed state before the content is set.
     */
    private fun show(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { shown = it }.get()
            .apply { setContent { content() } }

    /**
     * Depth-first search for the first WebView under a view.
     */
    private fun View.webView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    private fun tabPage(state: WebScreenState, handle: WebScreenHandle) = show {
        WebScreen(
            serverUrl = server.url,
            path = "/tours?app=1&lang=de" + webChrome(WebPage.TOURS).query(),
            page = webChrome(WebPage.TOURS),
            state = state,
            suspendSession = { prepareWebSession(app, it) },
            sessionValid = { true },
            onNavigate = {},
            onAuthExpired = {},
            onShare = { _, _ -> },
            fetcher = WebFetcher(server.url, app.webCache),
            handle = handle,
        )
    }

    @Test
    fun tabPageLoadsThroughTheFetcherAndComesFromTheCacheWhenTheServerIsGone() {
        server.addTour("ana@example.org", "Alpenrunde")
        assertTrue(runBlocking { prepareWebSession(app) })
        val base = server.url
        val fetcher = WebFetcher(base, app.webCache)
        val page = "$base/tours?app=1&lang=de&head=84&foot=0"
        // The tab page comes through the fetcher with the server's HTML.
        assertTrue(fetcher.intercept(get(page))!!.text().contains("/tours"))
        // The page's own call carries the session cookie.
        assertTrue(fetcher.intercept(get("$base/api/tours", false))!!.text().contains("Alpenrunde"))
        // The page is cached after the response, so the test waits until it is in the cache before
        // stopping the server.
        until("cached") { app.webCache.get(page) != null }
        server.stop()
        // Another header height is the same page.
        val offline = fetcher.intercept(get("$base/tours?app=1&lang=de&head=46&foot=0"))!!
        // Served from the cache as a normal 200 response.
        assertEquals(200, offline.statusCode)
        assertTrue(offline.text().contains("/tours"))
    }

    @Test
    fun signedOutLinkGetsANewSessionAndReloads() {
        val state = WebScreenState()
        tabPage(state, WebScreenHandle())
        // state.view is set once the WebView exists, and lastLoadedUrl shows that it loaded.
        until("page loaded") { state.view?.let { shadowOf(it).lastLoadedUrl } != null }
        val web = state.view!!
        val first = session()
        // Showing the page created the session cookie.
        assertTrue(first.contains("soldaria_session="))
        val client = shadowOf(web).webViewClient
        // The page went on to the sign-in page.
        web.loadUrl("about:blank")
        // true means the view doesn't load the sign-in link itself; the screen fetches a new
        // session instead, which must change the cookie.
        assertTrue(client.shouldOverrideUrlLoading(web, get(server.url + "/de/login")))
        until("new session") { session().let { it != null && it != first } }
        // The new cookie is the server's: its page names the account.
        assertTrue(WebFetcher(server.url, app.webCache).intercept(get(server.url + "/x"))!!.text().contains("ana@example.org"))
        // The page reloads its own URL once the new session is in place.
        until("reloaded") { shadowOf(web).lastLoadedUrl == state.url }
        // Links within the page stay, others leave through onNavigate.
        assertTrue(!client.shouldOverrideUrlLoading(web, get(state.url!!)))
    }

    @Test
    fun bridgeSheetPickIsRepliedToThePage() {
        val roots = mutableListOf<ViewRootForTest>()
        // Collects every Compose root created from now on, including any separate window the sheet
        // opens, so their semantics can be searched.
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        val state = WebScreenState()
        val handle = WebScreenHandle()
        tabPage(state, handle)
        until("page loaded") { state.view?.let { shadowOf(it).lastLoadedUrl } != null }
        val web = state.view!!
        // The page reaches the app through the JavaScript interface named SoldariaApp.
        val bridge = shadowOf(web).getJavascriptInterface("SoldariaApp") as WebBridge
        // ready is sent first, as the page would, before showSheet.
        bridge.ready()
        bridge.showSheet(
            """{"id":"s1","title":"Sortieren","groups":[{"id":"sort","choice":"single","options":""" +
                """[{"id":"new","label":"Neueste"},{"id":"old","label":"Älteste"}]}]}""",
        )
        // Searches all collected roots for a clickable node with the text Älteste.
        fun option(): SemanticsNode? {
            fun SemanticsNode.find(): SemanticsNode? =
                takeIf { config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Älteste" } == true && config.contains(SemanticsActions.OnClick) }
                    ?: children.firstNotNullOfOrNull { it.find() }
            return roots.firstNotNullOfOrNull { it.semanticsOwner.rootSemanticsNode.find() }
        }
        until("sheet shown") { handle.bridge.sheet != null }
        until("sheet drawn") { option() != null }
        // Invokes the click action directly instead of using touch input.
        option()!!.config[SemanticsActions.OnClick].action!!()
        // The pick goes back to the page as evaluated JavaScript, built by webReply from the
        // sheet, group and option ids.
        until("reply") { shadowOf(web).lastEvaluatedJavascript == webReply("pick", "s1", "sort", "old") }
        // Clears the global callback, so later tests don't keep collecting roots.
        ViewRootForTest.onViewCreatedCallback = null
    }

    @Test
    fun playerGetsItsSessionCookieBeforeLoading() {
        val id = server.addTour("ana@example.org", "Alpenrunde")
        // No cookie exists before the player is shown.
        assertNull(session())
        val activity = show { PlayerScreen(server.url, id, "de", { prepareWebSession(app, it) }, {}) }
        var web: WebView? = null
        until("player loaded") { web = activity.window.decorView.webView(); web?.let { shadowOf(it).lastLoadedUrl } != null }
        // The player loads only after its cookie exists; the URL carries the app, language, back
        // and exit parameters.
        assertEquals("${server.url}/tour/$id?app=1&lang=de&back=tours&exit=native", shadowOf(web).lastLoadedUrl)
        // A request carrying the stored cookie gets the signed-in page.
        assertTrue(WebFetcher(server.url, app.webCache).intercept(get(server.url + "/tour/$id"))!!.text().contains("ana@example.org"))
    }
}
