package app.soldaria.upload

/**
 * countryCode and modes have defaults so callers may omit them; playable's status match is
 * case-sensitive.
 */
data class ServerTour(
    val id: String,
    val no: String,
    val title: String?,
    val status: String,
    val km: Double?,
    val gainM: Double?,
    val visibility: String,
    val cover: String?,
    val coverThumb: String?,
    val createdAt: String,
    val countryCode: String? = null,
    val modes: List<String> = emptyList(),
) {
    /** A tour can be played once its status is "ready". */
    val playable: Boolean get() = status == "ready"
}
