@file:JvmName("TourIssueKt")

package app.soldaria.upload

import app.soldaria.ui.UiText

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
