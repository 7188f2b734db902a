package app.soldaria.upload

import app.soldaria.R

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
