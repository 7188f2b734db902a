package app.soldaria.ui

import android.content.Context
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.soldaria.tracker.openInCustomTab

/** Links bleiben im Player, der Rest öffnet außen; Ladefehler landen im Ladezustand. */
internal class PlayerWebViewClient(
    private val serverUrl: String,
    private val ctx: Context,
    private val loadState: MutableState<PlayerLoad>,
    private val currentEdges: State<SafeEdges>,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        // Subframe navigations are always left to WebView; only top-level links are sorted below.
        if (!request.isForMainFrame) return false
        val target = request.url.toString()
        // Stay loads inside the player, External opens a Custom Tab and cancels here, Drop cancels
        // without opening anything.
        return when (playerLink(serverUrl, target)) {
            PlayerLink.Stay -> false
            PlayerLink.External -> {
                openInCustomTab(ctx, target)
                true
            }
            PlayerLink.Drop -> true
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        Log.e("SoldariaPlayer", "Ladefehler ${error.errorCode} ${error.description} für ${request.url}")
        // Fehler von Nebenressourcen (Vorschaubilder …) lassen den Ladezustand unberührt.
        if (request.isForMainFrame) {
            // The failed flag set here stops onPageFinished from marking the page ready.
            loadState.value = loadState.value.failed()
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        if (request.isForMainFrame && errorResponse.statusCode >= 500) {
            // Nur Serverfehler (ab 500) im Hauptrahmen gelten als Fehlschlag.
            loadState.value = loadState.value.failed()
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Randabstände bei jedem Seitenabschluss erneut übergeben.
        view.pushSafeInsets(currentEdges.value)
        // „about:blank“ und fehlgeschlagene Ladungen gelten nicht als fertig.
        if (url == "about:blank" || loadState.value.failed) return
        // If startedAtMs changes within the 400 ms, a newer attempt has begun and this delayed
        // ready is dropped.
        val attemptStart = loadState.value.startedAtMs
        // Kurz warten, dann nur die noch aktuelle Ladung als bereit markieren.
        view.postDelayed({
            if (loadState.value.startedAtMs == attemptStart) {
                loadState.value = loadState.value.ready()
            }
        }, 400L)
    }
}
