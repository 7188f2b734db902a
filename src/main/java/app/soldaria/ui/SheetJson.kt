/*
 * Turns JSON text into immutable sheet models and merges later update payloads into an existing
 * sheet. parseSheetSpec reads the root object and hands groups, options, the text field and
 * selections to the private parsers. applySheetUpdate parses a payload again and returns a copy in
 * which only the fields present have changed. Malformed pieces are dropped rather than failing: a
 * bad option or group is skipped, and a bad root yields null or the unchanged sheet.
 */
package app.soldaria.ui

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

private val json = Json { ignoreUnknownKeys = true }

/**
 * Used when maxLength is missing or not positive, and to cap the starting text.
 */
private const val DEFAULT_MAX_LENGTH = 4000

/**
 * Yields null for a missing key, a non-primitive value or a non-string primitive such as 7 or
 * true.
 */
private fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * Yields null when the key is missing, the value is not a primitive, or it does not fit an Int,
 * such as 3.5.
 */
private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

private fun JsonObject.boolean(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.booleanOrNull

/**
 * An entry without a string id or label yields null so parseOptions drops it; absent flags default
 * to false.
 */
private fun parseOption(element: JsonElement): SheetOption? {
    val obj = element as? JsonObject ?: return null
    val id = obj.string("id") ?: return null
    val label = obj.string("label") ?: return null
    return SheetOption(
        id = id,
        label = label,
        count = obj.int("count"),
        neutral = obj.boolean("neutral") ?: false,
        separated = obj.boolean("separated") ?: false,
        locked = obj.string("locked"),
        icon = obj.string("icon"),
        danger = obj.boolean("danger") ?: false,
        detail = obj.string("detail"),
    )
}

/**
 * A missing or non-array value gives an empty list, never null.
 */
private fun parseOptions(element: JsonElement?): List<SheetOption> =
    (element as? JsonArray)?.mapNotNull { parseOption(it) } ?: emptyList()

private fun parseGroup(element: JsonElement): SheetGroup? {
    val obj = element as? JsonObject ?: return null
    val id = obj.string("id") ?: return null
    // A missing or unknown choice rejects the whole group, so "Multi" with a capital letter drops
    // it.
    val choice = when (obj.string("choice")) {
        "action" -> SheetChoice.ACTION
        "single" -> SheetChoice.SINGLE
        "multi" -> SheetChoice.MULTI
        else -> return null
    }
    return SheetGroup(
        id = id,
        choice = choice,
        options = parseOptions(obj["options"]),
        label = obj.string("label"),
    )
}

/**
 * Each key becomes a set of string ids: a non-array value gives an empty set, non-strings are
 * skipped and duplicates collapse.
 */
private fun parseSelected(element: JsonElement?): Map<String, Set<String>> {
    val obj = element as? JsonObject ?: return emptyMap()
    return obj.entries.associate { (key, value) ->
        key to ((value as? JsonArray)?.mapNotNull { item ->
            (item as? JsonPrimitive)?.takeIf { it.isString }?.content
        }?.toSet() ?: emptySet())
    }
}

private fun parseTextField(element: JsonElement?): SheetTextField? {
    val obj = element as? JsonObject ?: return null
    val label = obj.string("label") ?: return null
    return SheetTextField(
        label = label,
        placeholder = obj.string("placeholder"),
        maxLength = obj.int("maxLength")?.takeIf { it > 0 } ?: DEFAULT_MAX_LENGTH,
        hint = obj.string("hint"),
        lines = obj.int("lines")?.coerceIn(1, 8) ?: 1,
    )
}

/** Parses a sheet spec from JSON; `null` if it isn't an object or lacks a string id or title. */
fun parseSheetSpec(raw: String): BridgeSheet? {
    // Parse errors are caught, so invalid JSON returns null instead of throwing.
    val root = runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonObject ?: return null
    val id = root.string("id") ?: return null
    val spec = SheetSpec(
        title = root.string("title") ?: return null,
        groups = (root["groups"] as? JsonArray)?.mapNotNull { parseGroup(it) } ?: emptyList(),
        confirmLabel = root.string("confirmLabel"),
        confirmEnabled = root.boolean("confirmEnabled") ?: true,
        resetLabel = root.string("resetLabel"),
        note = root.string("note"),
        textField = parseTextField(root["textField"]),
        subtitle = root.string("subtitle"),
    )
    // The starting text comes from textField.value and is cut to the field's maxLength; a
    // 5000-character value with no maxLength keeps 4000.
    val textObj = root["textField"] as? JsonObject
    return BridgeSheet(
        id = id,
        spec = spec,
        selected = parseSelected(root["selected"]),
        text = textObj?.string("value")?.take(spec.textField?.maxLength ?: DEFAULT_MAX_LENGTH) ?: "",
    )
}

/**
 * Applies an update (`{id, confirmLabel?, confirmEnabled?, note?, options?}`) to the sheet.
 * An id mismatch leaves the sheet unchanged. Selections and text are kept; only the options of
 * groups named in the payload are replaced.
 */
fun applySheetUpdate(sheet: BridgeSheet, raw: String): BridgeSheet {
    val root = runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonObject ?: return sheet
    if (root.string("id") != sheet.id) return sheet
    var spec = sheet.spec
    // containsKey tells absent from explicit null: {"confirmLabel": null} clears the label, while
    // leaving the key out keeps it.
    if (root.containsKey("confirmLabel")) spec = spec.copy(confirmLabel = root.string("confirmLabel"))
    // Only a boolean changes this flag; null or a string leaves it as it was.
    root.boolean("confirmEnabled")?.let { spec = spec.copy(confirmEnabled = it) }
    if (root.containsKey("note")) spec = spec.copy(note = root.string("note"))
    (root["options"] as? JsonObject)?.let { options ->
        spec = spec.copy(
            groups = spec.groups.map { group ->
                if (group.id in options) group.copy(options = parseOptions(options[group.id])) else group
            }
        )
    }
    return sheet.copy(spec = spec)
}
