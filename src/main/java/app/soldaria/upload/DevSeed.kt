package app.soldaria.upload

/**
 * Dev-Zugangsdaten (nur Debug): Server, Testkonto und Token zum Einspielen.
 */
internal data class DevSeed(
    val server: String,
    val email: String,
    val token: String,
) {
    /** Markierung, an der bereits eingespielte Daten erkannt werden. */
    val mark: String get() = "$server $token"
}
