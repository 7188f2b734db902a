package app.soldaria.ui

import android.webkit.JavascriptInterface
import android.webkit.WebView

import app.soldaria.recording.RecordIntent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Bruecke zwischen nativer App und Web-Oberflaeche.
 *
 * Die `@JavascriptInterface`-Methoden laufen nicht auf dem UI-Thread:
 * jede Aktion geht per `post` auf den UI-Thread und wird dort nur
 * ausgefuehrt, wenn die geladene Seite vom eigenen Server stammt.
 */
internal class WebBridge(
    private val view: WebView,
    private val serverUrl: String,
    var sheets: BridgeSheetState,
    var onExit: () -> Unit,
    var onShare: (url: String, titel: String) -> Unit,
    var onReady: () -> Unit = {},
    var onImmersive: (Boolean) -> Unit = {},
    var onExitButton: (Boolean) -> Unit = {},
    var onRefreshed: (Boolean) -> Unit = {},
) {
    /** Aktion nur dann anwenden, wenn die aktive WebView-Seite wirklich
     *  der eigene Server ist; geprueft wird auf dem UI-Thread. */
    private fun onOwnPage(action: () -> Unit) {
        // WebView.url may only be read on the UI thread, and the origin is checked when the action
        // runs, not when the script made the call.
        view.post { if (isOwnOrigin(serverUrl, view.url)) action() }
    }

    @JavascriptInterface
    fun refreshed(handled: Boolean) = onOwnPage { onRefreshed(handled) }

    @JavascriptInterface
    fun record() = onOwnPage { RecordIntent.request() }

    @JavascriptInterface
    fun exit() = onOwnPage { onExit() }

    @JavascriptInterface
    fun haptic(kind: String) = onOwnPage { view.performHapticFeedback(hapticConstant(kind)) }

    @JavascriptInterface
    fun header(json: String) {
        // Parsed on the calling thread; unparseable input is dropped before anything is posted.
        val stand = parseHeaderState(json) ?: return
        onOwnPage { sheets.setHeader(stand) }
    }

    @JavascriptInterface
    fun ready() = onOwnPage { onReady() }

    @JavascriptInterface
    fun immersive(on: Boolean) = onOwnPage { onImmersive(on) }

    @JavascriptInterface
    fun exitButton(visible: Boolean) = onOwnPage { onExitButton(visible) }

    @JavascriptInterface
    fun back(active: Boolean) = onOwnPage { sheets.setWebBack(active) }

    @JavascriptInterface
    fun mask(open: Boolean) = onOwnPage { sheets.setWebMask(open) }

    @JavascriptInterface
    fun showSheet(json: String) {
        val sheet = parseSheetSpec(json) ?: return
        onOwnPage { sheets.setSheet(sheet) }
    }

    @JavascriptInterface
    fun updateSheet(json: String) = onOwnPage {
        // The current sheet is read on the UI thread; with no sheet open the update is ignored.
        val aktuell = sheets.sheet ?: return@onOwnPage
        sheets.setSheet(applySheetUpdate(aktuell, json))
    }

    @JavascriptInterface
    fun share(json: String) {
        // Invalid JSON or a non-object drops the share; a missing url drops it, while a missing
        // title becomes empty.
        val obj = runCatching { Json.parseToJsonElement(json) }.getOrNull() as? JsonObject ?: return
        val url = obj["url"]?.jsonPrimitive?.contentOrNull ?: return
        val titel = obj["title"]?.jsonPrimitive?.contentOrNull.orEmpty()
        onOwnPage { onShare(url, titel) }
    }

    /** Ruft eine JS-Methode der Seite auf; nur auf der eigenen Seite
     *  (siehe onOwnPage). */
    fun reply(method: String, vararg args: String) = onOwnPage {
        // No result callback, so the script's return value is discarded.
        view.evaluateJavascript(webReply(method, *args), null)
    }
}
