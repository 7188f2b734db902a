/*
 * Shows one tab as a server web page, with a native header over it and, on tours, the record
 * button. The path is built from the tab, the language and the chrome's query. The WebView state
 * is looked up by account email plus path, so each account and tab keeps its own page. The page's
 * scroll position sets how far the header is collapsed.
 */
package app.soldaria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import app.soldaria.SoldariaApp
import app.soldaria.R

/**
 * Eine Tab-Seite (`tours`, `discover`, `profile`) als Web-Seite. Über der Seite liegt der Kopf
 * (eigene Touren oder Entdecken), der mit der Scroll-Position zusammenklappt; die eigenen Touren
 * haben dazu den Aufnahmeknopf. Der Kopf-Knopf „mehr“ setzt [addTour].
 */
@Composable
internal fun TabPage(
  app: SoldariaApp,
  navController: NavHostController,
  tab: String,
  handle: WebScreenHandle,
  addTour: MutableState<Boolean>,
) {
  val context = LocalContext.current
  // webLanguage chooses between the account's language and the resource language tag.
  val language = webLanguage(app.settings.lastAccount.language, stringResource(R.string.shared_language_tag))
  // Any tab other than discover and profile uses the tours chrome.
  val chrome = webChrome(
    when (tab) {
      "discover" -> WebPage.DISCOVER
      "profile" -> WebPage.OWN_PROFILE
      else -> WebPage.TOURS
    },
  )
  // Example: tab tours with language de gives /tours?app=1&lang=de followed by the chrome's query.
  val path = "/" + tab + "?app=1&lang=" + language + chrome.query()
  // The header collapses over the first (tall − compact) pixels the page scrolls.
  val toPx = with(LocalDensity.current) { (HEADER_TALL - HEADER_COMPACT).toPx() }
  // Example: with 100 px between tall and compact, scrollY 50 gives 0.5, and any scroll beyond 100
  // stays at 1.
  val collapsed = (handle.scrollY / toPx).coerceIn(0f, 1f)
  Box(Modifier.fillMaxSize().background(NightBg).statusBarsPadding()) {
    // The callbacks are remembered with their inputs as keys, so recomposition does not hand the
    // page new lambdas each time.
    WebScreen(
      serverUrl = app.serverUrl(),
      path = path,
      page = chrome,
      state = app.webScreens.state(app.settings.lastAccount.email + path),
      suspendSession = remember(app) { { force: Boolean -> refreshWebSession(app, force) } },
      sessionValid = remember(app) { { checkTokenStillValid(app) } },
      onNavigate = remember(navController, context, tab) {
        { link: WebLink -> openWebLink(navController, context, link, tab) }
      },
      // A rejected token already sends the account back to sign-in.
      onAuthExpired = {},
      onShare = remember(context) { { url, text -> shareText(context, url, text) } },
      fetcher = remember(app) { appWebFetcher(app) },
      handle = handle,
    )
    // The headers hide while the page shows its mask; profile has no native header.
    MaskAware(handle, Modifier.align(Alignment.TopCenter)) {
      when (tab) {
        "tours" -> TabHeaderContent(handle.bridge.header, collapsed, handle, addTour)
        "discover" -> ScreenHeaderContent(handle.bridge.header, collapsed, handle)
      }
    }
    // Only tours gets the record button, which collapses along with the header.
    if (tab == "tours") MaskAware(handle, Modifier.align(Alignment.BottomEnd).padding(16.dp)) {
      RecordFabContent(collapsed)
    }
  }
}
