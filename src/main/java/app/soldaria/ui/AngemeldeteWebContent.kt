/*
 * Shows another mask's profile, named by the navigation argument "handle", as a web page inside a
 * Compose screen. The composable builds a request path from the handle, language and page chrome,
 * then passes it to WebScreen along with callbacks for session setup, token checks, link
 * navigation, expired auth and sharing. One remembered WebScreenHandle is shared by WebScreen and
 * the MaskAware header overlay.
 */
package app.soldaria.ui

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.soldaria.SoldariaApp
import app.soldaria.R

/** Profil einer anderen Maske (@handle) als Web-Seite. */
class ForeignProfileContent(
  private val app: SoldariaApp,
  private val navController: NavHostController,
  private val context: Context,
) {
  @Composable
  operator fun invoke(
    @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
    ziel: NavBackStackEntry,
  ) {
    // Ohne Handle im Ziel wird nichts angezeigt.
    val handle = ziel.arguments?.getString("handle") ?: return
    val language = webLanguage(app.settings.lastAccount.language, stringResource(R.string.shared_language_tag))
    val chrome = webChrome(WebPage.FOREIGN_PROFILE)
    // Uri.encode escapes the handle so characters such as "?" or "&" cannot break the query; for
    // example, handle "a b" gives "/@a%20b?app=1&lang=…".
    val path = "/@" + Uri.encode(handle) + "?app=1&lang=" + language + chrome.query()
    // remember keeps one handle across recompositions, so WebScreen and MaskAware always refer to
    // the same instance.
    val draht = remember { WebScreenHandle() }
    Box(
      Modifier
        .fillMaxSize()
        .background(NightBg)
        .statusBarsPadding(),
      contentAlignment = Alignment.TopStart,
    ) {
      // Page state is keyed by account email plus path, so each account and profile keeps its own
      // state. The lambdas are remembered per key, so they are only rebuilt when app,
      // navController or context change.
      WebScreen(
        serverUrl = app.serverUrl(),
        path = path,
        page = chrome,
        state = app.webScreens.state(app.settings.lastAccount.email + path),
        suspendSession = remember(app) { { force: Boolean -> prepareWebSession(app, force) } },
        sessionValid = remember(app) { { tokenStillValid(app) } },
        onNavigate = remember(navController, context) {
          { link: WebLink -> openWebLink(navController, context, link, "profile") }
        },
        onAuthExpired = remember(navController) { { navController.popBackStack(); Unit } },
        onShare = remember(context) { { url, text -> shareText(context, url, text) } },
        modifier = Modifier.navigationBarsPadding(),
        fetcher = remember(app) { appWebFetcher(app) },
        handle = draht,
      )
      // Drawn on top of the web page because it is a later child of the Box.
      MaskAware(draht, Modifier.align(Alignment.TopCenter)) {
        StackBackHeader({ navController.popBackStack() })
      }
    }
  }
}
