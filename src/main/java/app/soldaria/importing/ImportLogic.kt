package app.soldaria.importing

/**
 * Regeln fuer Medien, die einem Import beigelegt werden. Rein und ohne Android-Typen.
 */
object ImportLogic {
    /** Dateiendungen der Medientypen, die der Import kennt. */
    private val EXTENSIONS = mapOf(
        "image/jpeg" to "jpg",
        "image/png" to "png",
        "image/webp" to "webp",
        "image/heic" to "heic",
        "image/heif" to "heif",
        "video/mp4" to "mp4",
        "video/quicktime" to "mov",
        "video/3gpp" to "3gp",
        "video/webm" to "webm",
    )

    /** `photo` fuer `image/...`, `video` fuer `video/...`, sonst null. */
    fun mediaType(mime: String?): String? = when (mime?.substringBefore('/')) {
        "image" -> "photo"
        "video" -> "video"
        else -> null
    }

    /** Die Endung ohne Punkt; null fuer einen Typ ohne bekannte Endung. */
    fun extension(mime: String?): String? = EXTENSIONS[mime?.lowercase()]

    /** Die ID des Mediums an Stelle [index] der Auswahl: `m1`, `m2`, ... wie bei aufgenommenen Medien. */
    fun mediumId(index: Int): String = "m${index + 1}"
}
