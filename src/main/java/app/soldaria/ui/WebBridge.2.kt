package app.soldaria.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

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
        loaded = true,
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
