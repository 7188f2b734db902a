package app.soldaria.importing

/**
 * These strings equal the Android intent action names, so this file can match actions without
 * depending on Android types.
 */
private const val ACTION_SEND = "android.intent.action.SEND"
private const val ACTION_VIEW = "android.intent.action.VIEW"

/**
 * Ein neuer Import-Wunsch startet den Import nur, wenn er sich vom schon behandelten unterscheidet.
 */
fun restartsImport(handled: ImportWish?, arriving: ImportWish?): Boolean = arriving != handled

/**
 * Ordnet einen von außen ankommenden Intent einem [ImportWish] zu.
 *
 * Rein und ohne Android-Typen; die Felder des [android.content.Intent] liest der Aufrufer aus.
 *
 * `null` heißt: der Intent ist kein Import-Wunsch.
 *
 * @param action die Intent-Aktion, also [android.content.Intent.getAction]
 * @param type der meldende MIME-Typ, also [android.content.Intent.getType]
 * @param data der geöffnete Inhaltsverweis, also `intent.data.toString()`
 * @param stream der versendete Inhaltsverweis, also `intent.getParcelableExtra(EXTRA_STREAM)`
 * @param name der mitgelieferte, menschenlesbare Dateiname des Verweises, sofern bekannt; sonst
 *   wird der Verweis selbst auf die Endung geprüft.
 */
fun incomingGpx(
    action: String?,
    type: String?,
    data: String?,
    stream: String?,
    name: String? = null,
): ImportWish? {
    // Only VIEW filters by scheme; a SEND stream of any scheme passes here. A blank or missing
    // reference means no import wish.
    val uri = when (action) {
        // Beim Öffnen kommt der Verweis im Intent-Datenfeld; nur `content:` und `file:` zählen.
        ACTION_VIEW -> data?.takeIf { scheme(it) in FILE_SCHEMES }

        // Beim Senden kommt der Verweis im Zusatzfeld; das Datenfeld ist leer.
        ACTION_SEND -> stream

        else -> null
    }?.takeIf { it.isNotBlank() } ?: return null

    // Case and parameters are dropped, e.g. "Application/GPX+XML; charset=UTF-8" becomes
    // "application/gpx+xml".
    val mimeType = type?.lowercase()?.substringBefore(';')?.trim()
    // The display name wins over the reference, and a query is ignored, so "track.GPX?v=2" counts
    // as GPX.
    val gpxSuffix = (name ?: uri).substringBefore('?').lowercase().endsWith(".gpx")
    return when {
        // `file://`-Verweise werden abgelehnt.
        scheme(uri) == "file" -> ImportWish.Refused
        // Only non-file references get here, because the file check runs first and refuses them
        // even with a GPX type.
        mimeType in GPX_TYPES -> ImportWish.File(uri)
        // Ohne aussagekräftigen Typ entscheidet die Endung des Namens (oder des Verweises).
        (mimeType == null || mimeType in VAGUE_TYPES) && gpxSuffix -> ImportWish.File(uri)
        else -> ImportWish.NotGpx
    }
}

/**
 * Das Schema des Verweises, klein geschrieben. `null`, wenn es keins hat.
 */
private fun scheme(uri: String): String? {
    val end = uri.indexOf(':')
    return if (end <= 0) null else uri.substring(0, end).lowercase()
}

/**
 * MIME-Typen, die als GPX angenommen werden.
 */
val GPX_TYPES: Set<String> = setOf(
    "application/gpx+xml",
    "application/x-gpx+xml",
    "application/xml",
    "text/xml",
)

/**
 * MIME-Typen, die nichts über den Inhalt aussagen.
 */
private val VAGUE_TYPES: Set<String> = setOf(
    "application/octet-stream",
    "*/*",
    "application/*",
)

/**
 * Schemata, die beim Öffnen angenommen werden.
 */
private val FILE_SCHEMES: Set<String> = setOf("content", "file")
