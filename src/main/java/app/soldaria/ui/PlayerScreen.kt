/*
 * Shows a server-hosted tour player in a full-screen WebView, with a native back button and a
 * loading or offline overlay on top. PlayerScreen waits for prepareSession before it creates the
 * WebView. A PlayerLoad value, re-read at clock ticks, then decides whether the loading hint, the
 * slow hint, the offline state or the page is visible. While the screen is composed it takes over
 * the window: free rotation, a hidden status bar and drawing into the cutout. Safe edges from the
 * cutout, the system bars and the rounded display corners are merged per side, sent to the page as
 * CSS variables and used to place the back button.
 */
package app.soldaria.ui

import android.app.Activity
import android.view.Window
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.RoundedCorner
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.areNavigationBarsVisible
import androidx.compose.foundation.layout.areStatusBarsVisible
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.roundToInt
import app.soldaria.R

/** Anteil des Eckenradius, der als sicherer Rand frei bleibt. */
private const val CORNER_CLEARANCE = 0.3f

/**
 * Walks the ContextWrapper chain through baseContext until it meets an Activity, and returns null
 * if the chain ends first, as it does for an application context.
 */
private fun Context.findeActivity(): Activity? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

/** Liegt die Adresse unter [base]? Nach dem Präfix muss die Adresse enden oder ein Trennzeichen folgen. */
private fun String.liegtUnter(base: String): Boolean {
    // For example, with base "/tour", "/tour", "/tour/5" and "/tour?x" match, but "/tours" does
    // not. If base already ends in "/", every string that starts with it matches.
    if (!startsWith(base)) return false
    if (length == base.length || base.endsWith("/")) return true
    return this[base.length] in "/?#"
}

/**
 * Returns the radius in device pixels. It is 0 below API 31 (S), where RoundedCorner is
 * unavailable, and 0 while the view has no root window insets, e.g. before it is attached.
 */
private fun View.cornerRadius(position: Int): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        rootWindowInsets?.getRoundedCorner(position)?.radius ?: 0
    } else {
        0
    }

/** Sicherer Rand je Seite aus den Displayrundungen der beiden angrenzenden Ecken (Geräte-px). */
private fun View.cornerClearance(): SafeEdges {
    // Each side takes the larger radius of its two corners, scaled by CORNER_CLEARANCE. With a
    // top-left radius of 100 px and a top-right radius of 80 px, the top edge is round(100 × 0.3)
    // = 30 px.
    val topLeft = cornerRadius(RoundedCorner.POSITION_TOP_LEFT)
    val topRight = cornerRadius(RoundedCorner.POSITION_TOP_RIGHT)
    val bottomLeft = cornerRadius(RoundedCorner.POSITION_BOTTOM_LEFT)
    val bottomRight = cornerRadius(RoundedCorner.POSITION_BOTTOM_RIGHT)
    val clear = { a: Int, b: Int -> (max(a, b) * CORNER_CLEARANCE).roundToInt() }
    return SafeEdges(
        clear(topLeft, topRight),
        clear(topRight, bottomRight),
        clear(bottomLeft, bottomRight),
        clear(topLeft, bottomLeft),
    )
}

/** Reicht die sicheren Ränder als CSS-Variablen (in CSS-px) an die Seite weiter. */
internal fun WebView.pushSafeInsets(edges: SafeEdges) {
    // The log shows device pixels; the conversion to CSS pixels happens inside the page.
    Log.d(
        "SoldariaPlayer",
        "sichere Ränder (Geräte-px): oben ${edges.top} rechts ${edges.right} unten ${edges.bottom} links ${edges.left}",
    )
    // The script divides by devicePixelRatio, falling back to 1 when the ratio is missing or 0, so
    // 90 device px at a ratio of 3 becomes 30px. It sets the variables on the root element, and
    // the result callback is null because nothing is read back.
    evaluateJavascript(
        "(function(){var r=document.documentElement,d=window.devicePixelRatio||1;" +
            "r.style.setProperty('--app-inset-top',(${edges.top}/d)+'px');" +
            "r.style.setProperty('--app-inset-right',(${edges.right}/d)+'px');" +
            "r.style.setProperty('--app-inset-bottom',(${edges.bottom}/d)+'px');" +
            "r.style.setProperty('--app-inset-left',(${edges.left}/d)+'px');})()",
        null,
    )
}

/**
 * Abspiel-Bildschirm: lädt den Tour-Player des Servers in einer WebView, sobald
 * [prepareSession] gelaufen ist, und legt einen nativen Zurück-Knopf darüber.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PlayerScreen(
    serverUrl: String,
    serverTourId: String,
    language: String,
    prepareSession: suspend (Boolean) -> Unit,
    back: () -> Unit,
    exitTarget: String = "tours",
) {
    // Used as the anchor for the window, insets and lifecycle work below.
    val view = LocalView.current
    val sessionReady = remember { mutableStateOf(false) }
    // Monotonic milliseconds since boot, so load timing is unaffected by changes to the wall
    // clock.
    val clock = remember { { SystemClock.elapsedRealtime() } }
    // Holds the load schedule. Replacing it via restart() or ready() restarts the tick loop below.
    val player = remember { mutableStateOf(PlayerLoad(clock())) }
    // Changing this value forces recomposition, so phase() is evaluated again at the moments
    // nextChangeAtMs reports.
    val tick = remember { mutableLongStateOf(clock()) }
    // Incremented only by retryLoad. It is a key of the session effect, so each retry prepares the
    // session again.
    val sessionAttempt = remember { mutableIntStateOf(0) }
    // A mutable single-slot holder that effects and the network callback can read without
    // recomposing. It is null until the factory runs and again after onRelease.
    val currentWebView = remember { arrayOfNulls<WebView>(1) }
    // Only exitTarget is URI-encoded. serverTourId and language are inserted as they are.
    val playerUrl = "$serverUrl/tour/$serverTourId" + "?app=1&lang=$language&back=${Uri.encode(exitTarget)}&exit=native"
    val scope = rememberCoroutineScope()
    // Erst nach vorbereiteter Sitzung laden; ein erneuter Versuch lädt die vorhandene WebView neu.
    LaunchedEffect(serverTourId, sessionAttempt.intValue) {
        // On the first run, setting sessionReady lets the AndroidView be created, and its factory
        // loads the URL. On later runs, started by a retry, the existing WebView reloads instead
        // of being recreated.
        runWithin(scope, PLAYER_SESSION_BUDGET_MS) { prepareSession(false) }
        if (sessionReady.value) currentWebView[0]?.loadUrl(playerUrl) else sessionReady.value = true
    }
    val loadSchedule = player.value
    // Keyed on the PlayerLoad instance, so the loop restarts each time a new schedule is assigned.
    // It ends when nextChangeAtMs returns null.
    LaunchedEffect(loadSchedule) {
        while (true) {
            val next = player.value.nextChangeAtMs(clock()) ?: break
            // Clamped to zero so that a change time already passed leads to an immediate tick.
            delay(max(next - clock(), 0L))
            tick.longValue = clock()
        }
    }
    val loadPhase = player.value.phase(tick.longValue)
    // Remembered once. It only reads and writes state holders, so the stale lambda still acts on
    // current values.
    val retryLoad = remember<() -> Unit> {
        {
            player.value = player.value.restart(clock())
            tick.longValue = clock()
            sessionAttempt.intValue++
        }
    }
    // Both are wrapped in updated state because the network callback is registered once per view
    // and must see the latest lambda and load schedule.
    val retry = rememberUpdatedState(retryLoad)
    val playerForRetry = rememberUpdatedState(player.value)
    DisposableEffect(view) {
        val connectivity = view.context.getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Runs on a ConnectivityManager thread. view.post moves the check onto the main
            // thread, and a retry happens only if the load has already reached Failed.
            override fun onAvailable(network: Network) {
                view.post {
                    if (playerForRetry.value.phase(SystemClock.elapsedRealtime()) == PlayerLoadPhase.Failed) {
                        retry.value()
                    }
                }
            }
        }
        // runCatching covers registration failures, such as a missing network-state permission.
        // The callback is unregistered only if registration did not throw.
        val registered = runCatching { connectivity?.registerDefaultNetworkCallback(callback) }.isSuccess
        onDispose { if (registered) runCatching { connectivity?.unregisterNetworkCallback(callback) } }
    }
    // Set through the page bridge when the page asks for all system bars to be hidden.
    val immersive = remember { mutableStateOf(false) }
    // False after leaveStage. It stops the immersive effect from hiding bars again while the
    // screen is not on stage.
    val foreground = remember { mutableStateOf(true) }
    // Two lifecycles are used: the composition's own owner and the owner of the hosting view tree,
    // which can differ when the player sits inside navigation.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val hostLifecycle = view.findViewTreeLifecycleOwner()?.lifecycle
    DisposableEffect(view, lifecycle, hostLifecycle) {
        val window = view.context.findeActivity()?.window
        val controls = window?.let { WindowCompat.getInsetsController(it, view) }
        controls?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
        // Orientation and cutout mode are captured before takeStage changes them, so that leaving
        // restores the values from before the player.
        val cutoutModeBefore = window?.attributes?.layoutInDisplayCutoutMode
        val activity = view.context.findeActivity()
        val orientationBefore = activity?.requestedOrientation

        fun takeStage() {
            foreground.value = true
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            controls?.hide(WindowInsetsCompat.Type.statusBars())
            if (window != null) {
                // The attributes are reassigned, not only mutated, so the window applies the new
                // cutout mode.
                window.attributes = window.attributes?.apply {
                    layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
        }

        fun leaveStage() = leaveStage(orientationBefore, activity, controls, cutoutModeBefore, window, foreground)

        takeStage()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    // Pausiert auch der Host, bleibt die Bühne bestehen.
                    val hostPausing = hostLifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == false
                    if (!hostPausing) leaveStage()
                }
                // Takes the stage again only after it was left, so repeated resumes do not reapply
                // the settings.
                Lifecycle.Event.ON_RESUME -> if (!foreground.value) takeStage()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // The returned value is the effect's dispose result. It receives the observer and all
        // captured pre-player values.
        PlayerStageDisposable(lifecycle, observer, orientationBefore, activity, controls, cutoutModeBefore, window, foreground)
    }
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    val displayCutout = WindowInsets.displayCutout
    val systemBars = WindowInsets.systemBars
    val roundedCorners = view.cornerClearance()
    // Each side takes the largest of cutout, system bars and corner clearance, all in device
    // pixels. For example, a top cutout of 80, a status bar inset of 0 and a corner clearance of
    // 30 give 80.
    val insets = SafeEdges(
        top = max(displayCutout.getTop(density), max(systemBars.getTop(density), roundedCorners.top)),
        right = max(
            displayCutout.getRight(density, direction),
            max(systemBars.getRight(density, direction), roundedCorners.right),
        ),
        bottom = max(displayCutout.getBottom(density), max(systemBars.getBottom(density), roundedCorners.bottom)),
        left = max(
            displayCutout.getLeft(density, direction),
            max(systemBars.getLeft(density, direction), roundedCorners.left),
        ),
    )
    // Lets PlayerWebViewClient read the newest insets without the client being rebuilt.
    val currentInsets = rememberUpdatedState(insets)
    val playerAddedBridge = remember { arrayOfNulls<WebBridge>(1) }
    val sheets = remember { BridgeSheetState() }
    // Pushes the insets again on every change. It does nothing before the WebView exists.
    LaunchedEffect(insets) { currentWebView[0]?.pushSafeInsets(insets) }
    // Keyed on both flags. Leaving the stage then does not re-hide the bars that leaveStage just
    // showed, and taking it back applies the immersive choice again.
    LaunchedEffect(immersive.value, foreground.value) {
        if (!foreground.value) return@LaunchedEffect
        view.context.findeActivity()
            ?.window
            ?.let { hostWindow ->
                with(WindowCompat.getInsetsController(hostWindow, view)) {
                    if (immersive.value) hide(WindowInsetsCompat.Type.systemBars()) else {
                        hide(WindowInsetsCompat.Type.statusBars())
                        show(WindowInsetsCompat.Type.navigationBars())
                    }
                }
            }
    }
    val systemBarsVisible = WindowInsets.areStatusBarsVisible || WindowInsets.areNavigationBarsVisible
    // When the bars reappear while the page has asked for immersive mode, e.g. after a system
    // swipe, the page receives a wake event.
    LaunchedEffect(systemBarsVisible) {
        if (immersive.value && systemBarsVisible) {
            currentWebView[0]?.evaluateJavascript("window.dispatchEvent(new Event('soldaria:wake'))", null)
        }
    }
    val webViewLifecycle = view.findViewTreeLifecycleOwner()?.lifecycle
    // Follows the hosting view tree, not the composition lifecycle, so the WebView pauses together
    // with the activity.
    DisposableEffect(webViewLifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            val web = currentWebView[0]
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    // The background event is queued before onPause and pauseTimers. On resume the
                    // order is reversed, so the page hears about the foreground only after it runs
                    // again. pauseTimers acts on all WebViews in the process.
                    web?.evaluateJavascript("window.dispatchEvent(new Event('soldaria:background'))", null)
                    web?.onPause()
                    web?.pauseTimers()
                }
                Lifecycle.Event.ON_RESUME -> {
                    web?.onResume()
                    web?.resumeTimers()
                    web?.evaluateJavascript("window.dispatchEvent(new Event('soldaria:foreground'))", null)
                }
                else -> Unit
            }
        }
        webViewLifecycle?.addObserver(observer)
        onDispose { webViewLifecycle?.removeObserver(observer) }
    }

    // Set by the page. It only matters once the phase is Shown, because the exit is always visible
    // before that.
    val exitVisible = remember { mutableStateOf(true) }
    // Die WebView wird erst eingeblendet, wenn die Ladephase «Shown» erreicht ist.
    val contentAlpha by animateFloatAsState(
        if (loadPhase == PlayerLoadPhase.Shown) 1f else 0f,
        tween(450, easing = LinearOutSlowInEasing),
        label = "player-einblenden",
    )
    Box(
        modifier = Modifier.fillMaxSize().background(NightBg),
        contentAlignment = Alignment.TopStart,
    ) {
        // The WebView exists only after the first session preparation. The factory runs once per
        // entry into the composition.
        if (sessionReady.value) {
            AndroidView(
                factory = { context ->
                    WebView(context).also { web ->
                        currentWebView[0] = web
                        web.setBackgroundColor(NightBg.toArgb())
                        web.settings.javaScriptEnabled = true
                        web.settings.domStorageEnabled = true
                        // Allows the player to start media without a tap inside the page.
                        web.settings.mediaPlaybackRequiresUserGesture = false
                        // The bridge callbacks are how the page marks the load as ready, switches
                        // immersive mode and hides or shows the native exit.
                        val webBridge = WebBridge(
                            web,
                            serverUrl,
                            sheets,
                            back,
                            { url, title -> shareText(context, url, title) },
                            { player.value = player.value.ready() },
                            { immersive.value = it },
                            { exitVisible.value = it },
                        )
                        playerAddedBridge[0] = webBridge
                        // The page reaches the bridge as window.SoldariaApp.
                        web.addJavascriptInterface(webBridge, "SoldariaApp")
                        web.webChromeClient = PlayerConsoleChromeClient()
                        // Loading failures reach the load state, links are sorted by playerLink.
                        web.webViewClient = PlayerWebViewClient(serverUrl, context, player, currentInsets)
                        // The first load happens here. Later loads come from the session effect on
                        // retry.
                        web.loadUrl(playerUrl)
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding()
                    .graphicsLayer { alpha = contentAlpha },
                // Gibt die WebView frei, sobald sie die Komposition verlässt.
                onRelease = { wv ->
                    currentWebView[0] = null
                    playerAddedBridge[0] = null
                    wv.stopLoading()
                    wv.loadUrl("about:blank")
                    wv.onPause()
                    wv.resumeTimers()
                    (wv.parent as? ViewGroup)?.removeView(wv)
                    wv.removeAllViews()
                    wv.destroy()
                },
            )
        }
        // Drawn after the WebView in the same Box, so the overlay and the exit button sit on top
        // of the page.
        PlayerWaiting(loadPhase, retryLoad)
        NativeExit(loadPhase != PlayerLoadPhase.Shown || exitVisible.value, exitTarget, insets, back)
    }
    // Sheets are hosted only once the WebView can exist. Replies go through the current bridge and
    // are dropped after onRelease has cleared it.
    if (!sessionReady.value) return
    BridgeSheetHost(
        sheets,
        { method, args -> playerAddedBridge[0]?.reply(method, *args.toTypedArray()) },
    )
}

// Ladeschleier mit Hinweis, solange der Player lädt; bei Fehlschlag der
// Offline-Zustand mit Erneut versuchen.
@Composable
private fun PlayerWaiting(phase: PlayerLoadPhase, onRetry: () -> Unit) {
    // Only Shown and phases not listed here hide the overlay.
    val visible = phase == PlayerLoadPhase.Loading || phase == PlayerLoadPhase.Slow || phase == PlayerLoadPhase.Failed
    // Hält beim Ausblenden die zuletzt sichtbare Phase fest.
    val lastPhase = remember { arrayOf(phase) }
    // During the fade-out the phase may already be Shown. Keeping the last visible phase stops the
    // overlay from switching to the loading hint while it fades.
    if (visible) lastPhase[0] = phase
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(tween(450)),
        exit = fadeOut(tween(450)),
    ) {
        val showingPhase = lastPhase[0]
        Box(modifier = Modifier.fillMaxSize().swallowTouches(), contentAlignment = Alignment.TopStart) {
            when (showingPhase) {
                PlayerLoadPhase.Failed -> OfflineState(
                    heading = R.string.record_player_offline_title,
                    text = R.string.record_player_offline_text,
                    retry = onRetry,
                )
                PlayerLoadPhase.Slow -> PlayerLoadingHint(
                    R.string.record_player_slow_title,
                    R.string.record_player_slow_text,
                )
                else -> PlayerLoadingHint(null, R.string.record_player_loading)
            }
        }
    }
}

/**
 * Spinner with an optional bold title above a muted line of text, centred with 32 dp side padding.
 * A null title omits both the title and its spacer.
 */
@Composable
private fun PlayerLoadingHint(title: Int?, text: Int) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Muted, strokeWidth = 2.5.dp)
        Spacer(Modifier.height(18.dp))
        title?.let {
            Text(stringResource(it), color = Ink, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
        }
        Text(stringResource(text), color = Muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }
}

// Nativer Zurück-Knopf oben links, mit Abstand zu Aussparung, Systemleisten
// und Displayrundung.
@Composable
private fun NativeExit(visible: Boolean, target: String, edges: SafeEdges, onClick: () -> Unit) {
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // The edges arrive in device pixels and are converted to dp here.
    val safeTop = density.run { edges.top.toDp() }
    val safeLeft = density.run { edges.left.toDp() }
    // Compact landscape is checked before tablet. A landscape phone that is 800 dp wide and 400 dp
    // high therefore uses the 10 dp and 16 dp minimums, not the tablet scale.
    val isTablet = configuration.screenWidthDp > 700
    val isCompactLandscape = configuration.screenWidthDp > configuration.screenHeightDp &&
        configuration.screenHeightDp <= 560
    // On a tablet with a screen height of 900 dp, the top offset is 900 × 0.034 = 30.6 dp, kept
    // within 20–36 dp, unless the safe top edge is larger.
    val top = if (isCompactLandscape) maxOf(10.dp, safeTop)
    else if (isTablet) maxOf((configuration.screenHeightDp * 0.034f).coerceIn(20f, 36f).dp, safeTop)
    else maxOf(14.dp, safeTop)
    // In compact landscape the left offset is at least 16 dp and clears the cutout.
    val left = if (isCompactLandscape) maxOf(16.dp, safeLeft)
    else if (isTablet) maxOf((configuration.screenWidthDp * 0.034f).coerceIn(20f, 44f).dp, safeLeft)
    else maxOf(14.dp, safeLeft)
    // Any target other than discover or profile is labelled as the tours list.
    val destination = stringResource(
        when (target) {
            "discover" -> R.string.player_exit_gallery
            "profile" -> R.string.player_exit_profile
            else -> R.string.player_exit_tours
        },
    )
    // The same label serves as the click label and the content description, which is why the icon
    // has none.
    val label = stringResource(R.string.player_exit_aria, destination)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The padding is 2 dp smaller than the offset because the 48 dp touch target surrounds the
        // 44 dp visible circle, so the circle itself lands at left and top.
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier.padding(start = left - 2.dp, top = top - 2.dp),
            enter = fadeIn(tween(500)) + slideInVertically(tween(500)) { -it / 4 },
            exit = fadeOut(tween(500)) + slideOutVertically(tween(500)) { -it / 4 },
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .clickable(
                        onClickLabel = label,
                        role = Role.Button,
                        onClick = onClick,
                    )
                    .semantics(mergeDescendants = false) { contentDescription = label },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(Night.copy(alpha = 0.54f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.size(24.dp), tint = Ink)
                }
            }
        }
    }
}

/** Verlässt die Bühne: Ausrichtung, Systemleisten und Aussparungsmodus wie vor dem Player. */
internal fun leaveStage(
    orientationBefore: Int?,
    activity: Activity?,
    controls: WindowInsetsControllerCompat?,
    cutoutModeBefore: Int?,
    window: Window?,
    onStage: MutableState<Boolean>,
) {
    // Cleared first, so that the next ON_RESUME takes the stage again.
    onStage.value = false
    if (orientationBefore != null) activity?.requestedOrientation = orientationBefore
    // Shows all system bars, including any that the page's immersive mode had hidden.
    controls?.show(WindowInsetsCompat.Type.systemBars())
    // The cutout mode is restored only when both the earlier value and the window are known.
    // Otherwise the window keeps its current mode.
    if (cutoutModeBefore != null && window != null) {
        window.attributes = window.attributes.apply { layoutInDisplayCutoutMode = cutoutModeBefore }
    }
}
