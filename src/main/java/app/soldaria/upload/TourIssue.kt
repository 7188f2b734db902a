package app.soldaria.upload

import app.soldaria.R
import app.soldaria.ui.UiText

/**
 * Strukturierter Tour-Hinweis: gespeichert wird `soldaria/ISSUE` (plus
 * Parameter), die UI lokalisiert über UiText. Anderer Text bleibt Raw.
 */
enum class TourIssue(val textRes: Int, val args: Int = 0) {
    SESSION_EXPIRED(R.string.record_upload_error_session),
    /**
     * Example: store("401") yields "soldaria/HTTP_STATUS", separator, "401"; args = 1 must match
     * that count.
     */
    HTTP_STATUS(R.string.record_upload_error_status, 1),
    TOO_FEW_POINTS(R.string.record_upload_error_points),
    SERVER_FAILED(R.string.record_upload_error_server),
    STUCK(R.string.record_upload_error_stuck, 1),
    INTERRUPTED(R.string.record_upload_error_interrupted),
    ;

    /** Serialisiert Issue + Wert(e) wie in der Datenbank gespeichert. */
    fun store(vararg werte: String): String =
        (listOf(MARKER + name) + werte).joinToString(SEPARATOR)

    companion object {
        const val MARKER = "soldaria/"
        // A value containing this character splits into extra parts and then fails the count
        // check.
        const val SEPARATOR = "\u001F" // Unit Separator
    }
}

/**
 * Liest einen gespeicherten Hinweis: Text ohne `soldaria/`-Präfix wird als
 * Raw angezeigt; unbekannte Codes oder falsche Parameterzahl ergeben null.
 */
fun tourIssueText(stored: String?): UiText? {
    val raw = stored?.takeIf { it.isNotBlank() } ?: return null
    // Text without the marker is shown verbatim, never parsed.
    if (!raw.startsWith(TourIssue.MARKER)) return UiText.Raw(raw)
    val parts = raw.split(TourIssue.SEPARATOR)
    val name = parts.first().removePrefix(TourIssue.MARKER)
    val issue = TourIssue.entries.firstOrNull { it.name == name }
        ?: return null
    val args = parts.drop(1)
    // A count mismatch, e.g. STUCK with no value, returns null instead of a half-filled text.
    if (args.size != issue.args) return null
    return UiText.Res(issue.textRes, args)
}
