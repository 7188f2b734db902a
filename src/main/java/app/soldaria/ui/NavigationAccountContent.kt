/*
 * Shows the account page as a web screen with a native header laid over it. The page path is built
 * from the web language and the chrome query. The last account's email plus that path keys the
 * stored web screen state. One remembered WebScreenHandle links the parts: WebScreen receives it,
 * the header's collapse progress is read from its scrollY, and it goes to MaskAware and to the
 * tracker event collector together with the notification permission launcher.
 */
package app.soldaria.ui

import android.content.Context
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import app.soldaria.SoldariaApp
import app.soldaria.R
import kotlinx.coroutines.launch

/** WebView-Screen für die Account-Seite mit Native-Header.
 *  In die Web-URL wird die App-Sprache (`&lang=`) gehängt. Dazu der Benachrichtigungs-
 *  Berechtigungs-Launcher, der bei erteilter Berechtigung im App-Scope weiterarbeitet. */
@Composable
internal fun NavigationAccountContent(
    app: SoldariaApp,
    navController: NavHostController,
    context: Context,
) {
    val locale = webLanguage(app.settings.lastAccount.language, stringResource(R.string.shared_language_tag))
    // Verlassen der Seite lässt den Account erneut prüfen.
    val activity = LocalActivity.current
    // Keyed on Unit, so the effect is set up once while the screen stays composed, not on every
    // recomposition.
    DisposableEffect(Unit) { RefreshAccountOnDispose(app, activity) }
    // Seitenspezifisches Chrome; dessen Query wird an den Pfad gehängt.
    val chrome = webChrome(WebPage.ACCOUNT)
    // With locale "de" the path begins "/account?app=1&lang=de", followed by whatever the chrome
    // query adds.
    val path = "/account?app=1&lang=" + locale + chrome.query()
    // Remembered so that WebScreen, the header calculation, MaskAware and the tracker collector
    // share one handle across recompositions.
    val scroll = remember { WebScreenHandle() }
    // A denied permission does nothing.
    val notifyPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) app.appScope.launch { enablePushNotifications(app) }
    }
    // Runs once on entering the screen and is cancelled when the screen leaves composition.
    LaunchedEffect(Unit) { collectTrackerEvents(scroll, notifyPermission, app) }
    Box(modifier = Modifier.fillMaxSize().background(NightBg).statusBarsPadding()) {
        // Because the email is part of the key, another account or language gets its own stored
        // state.
        val state = app.webScreens.state(app.settings.lastAccount.email + path)
        val fetcher = remember(app) { appWebFetcher(app) }
        // The callbacks are remembered with their keys so WebScreen receives the same instances
        // across recompositions; onAuthExpired yields Unit explicitly because popBackStack returns
        // a Boolean.
        WebScreen(
            serverUrl = app.serverUrl(),
            path = path,
            page = chrome,
            state = state,
            suspendSession = remember(app) { { force: Boolean -> refreshWebSession(app, force) } },
            sessionValid = remember(app) { { tokenStillValid(app) } },
            onNavigate = remember(navController, context) { { link: WebLink -> openWebLink(navController, context, link, "profile") } },
            onAuthExpired = remember(navController) { { navController.popBackStack(); Unit } },
            onShare = remember(context) { { url, title -> shareText(context, url, title) } },
            modifier = Modifier.navigationBarsPadding(),
            fetcher = fetcher,
            handle = scroll,
        )
        // Kopf über der Web-Seite; [progress] läuft mit der Scroll-Position von 0 bis 1
        // über die Differenz zwischen hoher und kompakter Kopfhöhe.
        val toPx = with(LocalDensity.current) { (HEADER_STACK_TALL - HEADER_COMPACT).toPx() }
        // Example: with a 100 px height difference and scrollY 50, progress is 0.5; from 100
        // upward it stays 1, and below 0 it stays 0.
        val progress = (scroll.scrollY / toPx).coerceIn(0f, 1f)
        // Drawn after WebScreen inside the Box, so the header sits above the page at the top
        // center.
        MaskAware(
            webClient = scroll,
            modifier = Modifier.align(Alignment.TopCenter),
        ) {
            RecordAccountBackHeader(navController, progress)
        }
    }
}
