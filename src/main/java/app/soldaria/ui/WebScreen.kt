/*
 * Shows a server page in a WebView that outlives the composable, kept together with its bridge in
 * a WebScreenState, and ties it to a WebScreenHandle for native controls. Each composition rebinds
 * the view to the current activity context and sets a WebScreenClient whose main-frame links go
 * through follow. It also wires the handle's actions to the page's bridge. A load resets the
 * failed, signed-out and ready flags, and the page's ready call through the bridge removes the
 * skeleton. On top of the view lies, in order of priority, the signed-out state, the offline state
 * or the skeleton.
 */
package app.soldaria.ui

import android.annotation.SuppressLint
import android.content.MutableContextWrapper
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch

import app.soldaria.R

/**
 * Eine Seite des eigenen Servers in der WebView aus [state], die wiederverwendet wird. Anfragen
 * beantwortet [fetcher]; bis die Seite `ready()` meldet, liegt das Skelett darüber, nach einem
 * Ladefehler der Offline-Zustand. Vor dem Laden steht die Web-Sitzung ([suspendSession]); führt ein
 * Link zur Anmeldung, wird sie neu erzwungen, danach entscheidet [sessionValid] über [onAuthExpired].
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebScreen(
    serverUrl: String,
    path: String,
    page: WebChrome,
    state: WebScreenState,
    suspendSession: suspend (Boolean) -> Boolean,
    sessionValid: suspend () -> Boolean,
    onNavigate: (WebLink) -> Unit,
    onAuthExpired: () -> Unit,
    onShare: (url: String, title: String) -> Unit,
    modifier: Modifier = Modifier,
    fetcher: WebFetcher,
    handle: WebScreenHandle,
) {
    val url = serverUrl + path
    val scope = rememberCoroutineScope()
    // A reused view that already shows this address needs no skeleton.
    var ready by remember(state, url) { mutableStateOf(state.view != null && state.url == url) }
    var signedOut by remember(state) { mutableStateOf(false) }
    // Forced sessions since the page last became ready.
    val forced = remember(state) { intArrayOf(0) }
    // The client keeps the follow lambda from the factory call, so it reaches the current
    // callbacks through these updated states.
    val navigate by rememberUpdatedState(onNavigate)
    val expired by rememberUpdatedState(onAuthExpired)
    // The address and flags are reset before loadUrl so overlays and client see the new load;
    // before the view exists, only the state changes.
    val load = remember(state, url) {
        {
            state.url = url
            state.failed = false
            signedOut = false
            ready = false
            state.view?.loadUrl(url)
            Unit
        }
    }
    val follow: (String) -> Boolean = { target ->
        when (val link = classifyLink(serverUrl, state.view?.url ?: url, target)) {
            // Returning false lets the WebView load the link itself.
            WebLink.Stay -> false
            WebLink.SignedOut -> {
                scope.launch {
                    // forced[0]++ counts every attempt. When mayForceWebSession allows the count
                    // and a forced session succeeds, the page reloads. Otherwise a still valid
                    // session shows the signed-out state, and an invalid one calls onAuthExpired.
                    if (mayForceWebSession(forced[0]++) && suspendSession(true)) load()
                    else if (sessionValid()) signedOut = true
                    else expired()
                }
                // The navigation is taken over at once, while the coroutine decides what follows.
                true
            }
            else -> {
                // Every other link class goes to native navigation, and the WebView stays on its
                // page.
                navigate(link)
                true
            }
        }
    }
    // Runs for each new state or url, with suspendSession(false) always first; through
    // short-circuiting, a pending reload is taken only when neither earlier condition holds.
    LaunchedEffect(state, url) {
        // A new cookie, another address or a reload asked for meanwhile loads the page.
        if (suspendSession(false) || state.url != url || handle.takePendingReload()) load()
    }
    DisposableEffect(handle, state, url) {
        // A failed page has no script that could answer, so it is reloaded; otherwise the page is
        // asked to refresh itself. Pull refresh and quiet refresh share this.
        val refresh: () -> Unit = { if (state.failed) load() else state.bridge?.reply("refresh") }
        handle.send = { action, args -> state.bridge?.reply(action, *args.toTypedArray()) }
        handle.pullRefresh = refresh
        handle.quietRefresh = refresh
        handle.reloadPage = load
        handle.toTop = { state.view?.evaluateJavascript("window.scrollTo({top:0,behavior:'smooth'})", null) }
        // All handle actions are unset on dispose, so a screen that is gone no longer drives the
        // view.
        onDispose {
            handle.send = null
            handle.pullRefresh = null
            handle.quietRefresh = null
            handle.reloadPage = null
            handle.toTop = null
        }
    }
    Box(modifier.fillMaxSize()) {
        // onRelease detaches the view, points it back at the application context and calls
        // state.release only when releaseWhenDetached is set.
        AndroidView(
            factory = { context ->
                val web = state.view ?: WebView(MutableContextWrapper(context).also { state.wrapper = it }).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    setBackgroundColor(NightBg.toArgb())
                    state.view = this
                }
                state.wrapper?.baseContext = context
                (web.parent as? ViewGroup)?.removeView(web)
                if (state.bridge == null) {
                    // The bridge is added only once per view, under the name SoldariaApp; later
                    // compositions refresh its callbacks in SideEffect.
                    state.bridge = WebBridge(web, serverUrl, handle.bridge, {}, onShare)
                    web.addJavascriptInterface(state.bridge!!, "SoldariaApp")
                }
                web.webViewClient = WebScreenClient(fetcher, state, follow)
                web.setOnScrollChangeListener { _, _, y, _, _ ->
                    state.scrollY = y
                    // The scroll position goes to the state, which stays with the kept view, and
                    // to the handle, which drives the header collapse.
                    handle.scrollY = y
                }
                state.mounted = true
                web
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { web ->
                (web.parent as? ViewGroup)?.removeView(web)
                // The view outlives this screen; it must not hold on to the activity.
                state.wrapper?.baseContext = web.context.applicationContext
                state.mounted = false
                if (state.releaseWhenDetached) state.release()
            },
        )
        // Runs after every composition, so the bridge always holds the current sheets, share
        // callback and ready handling.
        SideEffect {
            state.bridge?.let { bridge ->
                bridge.sheets = handle.bridge
                bridge.onShare = onShare
                // Ready removes the skeleton and resets the forced-session count, so the next
                // sign-out link may force a session again.
                bridge.onReady = {
                    ready = true
                    forced[0] = 0
                }
                // A page that could not refresh itself is loaded again.
                bridge.onRefreshed = { handled -> if (!handled) load() }
            }
        }
        when {
            // signedOut wins over failed, which wins over the skeleton; both error states retry
            // through load.
            signedOut -> OfflineState(R.string.record_web_session_title, R.string.record_web_session_text, load)
            state.failed -> OfflineState(R.string.record_web_offline_title, R.string.record_web_offline_text, load)
            !ready -> WebSkeleton(page.shape, page)
        }
        // While the page has something of its own open, back goes to the page.
        BackHandler(enabled = handle.bridge.webBack) { state.bridge?.reply("back") }
    }
    // Sheets the page asks for are shown natively, and their answers go back to the page as bridge
    // replies.
    BridgeSheetHost(handle.bridge) { method, args -> state.bridge?.reply(method, *args.toTypedArray()) }
}

/** Answers the view's requests through the fetcher, sorts main-frame links and notes load failures. */
internal class WebScreenClient(
    private val fetcher: WebFetcher,
    private val state: WebScreenState,
    private val follow: (String) -> Boolean,
) : WebViewClient() {
    /**
     * Every request goes to the fetcher; a null response lets the WebView load it itself.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        fetcher.intercept(request)

    /**
     * Subframe navigations are never overridden; main-frame ones are only when follow takes them.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        request.isForMainFrame && follow(request.url.toString())

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only a main-frame failure counts; a failed image or script leaves the page as it is.
        if (request.isForMainFrame) state.failed = true
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        // Only a 5xx status on the main frame counts as failure; a 4xx page is shown as the server
        // sent it.
        if (request.isForMainFrame && errorResponse.statusCode >= 500) state.failed = true
    }
}

/** Hides the header above a web page while the page shows its mask. */
@Composable
fun MaskAware(webClient: WebScreenHandle, modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    AnimatedVisibility(!webClient.bridge.webMask, modifier, enter = fadeIn(), exit = fadeOut()) { content() }

/** A page that could not be shown: heading, text and a retry button. */
@Composable
fun OfflineState(@StringRes heading: Int, @StringRes text: Int, retry: () -> Unit) {
    // Fills the whole area over the night background, so it covers the WebView beneath.
    Column(
        modifier = Modifier.fillMaxSize().background(NightBg).padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(heading), color = Ink, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(stringResource(text), color = Muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(20.dp))
        // The minimum width of 180 dp keeps the button wide even with a short label.
        PrimaryButton(onClick = retry, modifier = Modifier.widthIn(min = 180.dp)) {
            Text(stringResource(R.string.record_web_retry), style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** Takes every touch, so nothing below receives it. */
fun Modifier.swallowTouches(): Modifier = pointerInput(Unit) {
    // Loops for as long as the pointer scope lives and consumes each change of every event, so
    // handlers below see them as consumed.
    awaitPointerEventScope {
        while (true) awaitPointerEvent().changes.forEach { it.consume() }
    }
}
