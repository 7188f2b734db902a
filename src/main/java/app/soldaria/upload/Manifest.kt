package app.soldaria.upload

import app.soldaria.data.TourEntity

/** Languages the text pipeline accepts. */
private val TEXT_LANGUAGES = setOf("de", "en")

/** Map the device UI language onto a supported one, or null. */
fun acceptedLanguage(tag: String?): String? = tag?.takeIf { it in TEXT_LANGUAGES }

/**
 * The language of user text on a tour being uploaded/re-uploaded, or null.
 *
 * `autoTitle` is the default title stamped at create time. A title differing from it (after trim)
 * counts as typed by the user, and a non-blank description counts as user text; either one makes
 * the UI language the text language, provided it is supported. Otherwise there is no language.
 */
fun textLanguage(title: String?, autoTitle: String?, description: String?, uiLanguage: String?): String? {
    // With a null autoTitle every non-blank title counts as typed by the user. Surrounding spaces
    // are ignored, so "Tour 1 " against "Tour 1" is not user text.
    val titleIsUser = !title.isNullOrBlank() && title.trim() != autoTitle?.trim()
    // A description of only whitespace does not count as user text.
    val descriptionIsUser = !description.isNullOrBlank()
    return when {
        // An unsupported UI language yields null.
        titleIsUser || descriptionIsUser -> acceptedLanguage(uiLanguage)
        else -> null
    }
}

/**
 * Reads the stored title, autoTitle and description of the tour, so the same rule holds on first
 * upload and re-upload.
 */
fun textLanguage(tour: TourEntity, uiLanguage: String?): String? =
    textLanguage(tour.title, tour.autoTitle, tour.description, uiLanguage)

/**
 * Language to pin when text is edited after upload: only a title or description that actually
 * changed (after trim) counts as user text.
 */
fun editLanguage(
    oldTitle: String?, newTitle: String?,
    oldDescription: String?,
    newDescription: String?,
    autoTitle: String?,
    uiLanguage: String?,
): String? = textLanguage(
    title = newTitle.takeIf { it?.trim() != oldTitle?.trim() },
    autoTitle = autoTitle,
    // Unchanged text (after trim) counts as absent.
    description = newDescription.takeIf { it?.trim() != oldDescription?.trim() },
    uiLanguage = uiLanguage,
)
