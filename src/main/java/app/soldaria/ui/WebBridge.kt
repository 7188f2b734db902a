package app.soldaria.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import app.soldaria.recording.RecordIntent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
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
        onOwnPage { sheets.header = stand }
    }

    @JavascriptInterface
    fun ready() = onOwnPage { onReady() }

    @JavascriptInterface
    fun immersive(on: Boolean) = onOwnPage { onImmersive(on) }

    @JavascriptInterface
    fun exitButton(visible: Boolean) = onOwnPage { onExitButton(visible) }

    @JavascriptInterface
    fun back(active: Boolean) = onOwnPage { sheets.webBack = active }

    @JavascriptInterface
    fun mask(open: Boolean) = onOwnPage { sheets.webMask = open }

    @JavascriptInterface
    fun showSheet(json: String) {
        val sheet = parseSheetSpec(json) ?: return
        onOwnPage { sheets.sheet = sheet }
    }

    @JavascriptInterface
    fun updateSheet(json: String) = onOwnPage {
        // The current sheet is read on the UI thread; with no sheet open the update is ignored.
        val aktuell = sheets.sheet ?: return@onOwnPage
        sheets.sheet = applySheetUpdate(aktuell, json)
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

/**
 * Parse the web layer's header state off the one message it sends.
 *
 * A message that is not JSON, or not a JSON object, yields null instead of
 * throwing. Each field falls back on its own: without a readable count there
 * is no state, but an unreadable total falls back to the count, filters to 0
 * and the flags to false.
 */
fun parseHeaderState(json: String): HeaderState? {
    val root =
        runCatching { Json.parseToJsonElement(json) }.getOrNull() as? JsonObject
            ?: return null
    // Numbers may arrive bare or quoted; "5" gives 5, but "5.0" or an array gives null.
    fun zahl(name: String): Int? =
        runCatching { root[name]?.jsonPrimitive?.content?.toInt() }.getOrNull()
    // A quoted "true" counts as true too; anything else, including a non-primitive, is false.
    fun wahr(name: String): Boolean =
        runCatching { root[name]?.jsonPrimitive?.content == "true" }.getOrNull() ?: false
    val count = zahl("count") ?: return null
    return HeaderState(
        count = count,
        total = zahl("total") ?: count,
        filters = zahl("filters") ?: 0,
        filterable = wahr("filterable"),
        sortable = wahr("sortable"),
        reported = true,
    )
}

/** `window.SoldariaWeb.<method>(args…)`, every argument a JSON string literal.
 *  Quotes, backslashes and newlines in an argument are escaped by the encoder,
 *  so nothing passed in can break out of the string it became. */
fun webReply(method: String, vararg args: String): String {
    // Each argument becomes a quoted JSON string, for example a"b becomes "a\"b".
    val list = args.joinToString(",") { JsonPrimitive(it).toString() }
    // The `&&` guard makes the script a no-op when the page has no `SoldariaWeb` object.
    return "window.SoldariaWeb&&window.SoldariaWeb.$method($list)"
}

/**
 * A haptic constant per action kind. `press` and `reject` below API 30 map to
 * 0; any unknown kind falls back to a context click.
 */
fun hapticConstant(kind: String): Int =
    when (kind) {
        "reject" -> if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
        "snap" -> if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.CONTEXT_CLICK
        "press" -> 0
        else -> HapticFeedbackConstants.CONTEXT_CLICK
    }

/**
 * Host for the bridge's sheet. It answers back through [reply]: picks, text,
 * reset and confirm are echoed to the page with the sheet's id, and a dismiss
 * is reported only when the sheet was not confirmed.
 */
@Composable
fun BridgeSheetHost(sheets: BridgeSheetState, reply: (String, List<String>) -> Unit) {
    val sheet = sheets.sheet ?: return
    // Keying on the id gives each new sheet a fresh `confirmed` flag, so a confirm on one sheet
    // never silences the dismiss of the next.
    key(sheet.id) {
        var confirmed by remember { mutableStateOf(false) }
        // A dismiss clears the sheet only while it still holds this id, so a newer sheet shown
        // meanwhile is left open. A confirm does not close the sheet.
        OptionSheet(
            spec = sheet.spec,
            selected = sheet.selected,
            onPick = { group, option ->
                sheets.sheet = sheet.withPick(group, option)
                reply("pick", listOf(sheet.id, group, option))
            },
            onDismiss = {
                if (!confirmed) reply("dismiss", listOf(sheet.id))
                if (sheets.sheet?.id == sheet.id) sheets.sheet = null
            },
            onConfirm = {
                confirmed = true
                reply("confirm", listOf(sheet.id, sheet.text))
            },
            onReset = {
                sheets.sheet = sheet.copy(selected = emptyMap())
                reply("reset", listOf(sheet.id))
            },
            text = sheet.text,
            onText = { t ->
                sheets.sheet = sheet.copy(text = t)
                reply("text", listOf(sheet.id, t))
            },
        )
    }
}
