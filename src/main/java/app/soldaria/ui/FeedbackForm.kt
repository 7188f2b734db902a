package app.soldaria.ui

const val FEEDBACK_MAX_TEXT = 4_000

val FEEDBACK_KINDS = listOf("question", "idea", "bug")

/** A wish that isn't one of the kinds degrades to a question, never fails. */
fun feedbackKind(wish: String?): String = wish?.takeIf { it in FEEDBACK_KINDS } ?: FEEDBACK_KINDS.first()

/**
 * Counts characters after trimming, so "  ab  " is still too short.
 */
fun canSendFeedback(text: String): Boolean = text.trim().length >= 3

fun offersContext(kind: String): Boolean = kind == "bug"

/**
 * Context attached to a bug report: app version, device, Android version and
 * language. Blank values are left out.
 */
fun appFeedbackContext(
    appVersion: String,
    manufacturer: String,
    model: String,
    androidRelease: String,
    sdk: Int,
    language: String,
): LinkedHashMap<String, String> {
    // Avoids repeating the maker: "Google" with "Pixel 7" gives "Google Pixel 7", but "Samsung"
    // with "samsung SM-G" keeps just the model.
    val device = if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model"
    return linkedMapOf(
        "appVersion" to appVersion,
        "device" to device.trim(),
        "androidVersion" to "$androidRelease (API $sdk)",
        "language" to language,
    ).filterValues { it.isNotBlank() }.toMap(linkedMapOf())
}
