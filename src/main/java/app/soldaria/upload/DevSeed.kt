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

/**
 * Reine Entscheidung ueber die Dev-Zugangsdaten. Liefert die einzuspielenden
 * Zugangsdaten oder null, wenn nichts zu tun ist: nicht im Debug, ohne
 * Token oder ohne Server, oder genau diese Zugangsdaten schon einmal
 * eingespielt ([alreadySeeded]).
 */
internal fun devSeedPlan(
    debug: Boolean,
    server: String, email: String, token: String,
    alreadySeeded: String?,
): DevSeed? {
    if (!debug || server.isBlank() || token.isBlank()) return null
    val saat = DevSeed(server.trim().trimEnd('/'), email.trim(), token.trim())
    return if (alreadySeeded == saat.mark) null else saat
}

/**
 * Server-Adresse fuer den Einstieg: im Debug die gespeicherte [stored],
 * sonst die feste Adresse.
 */
internal fun entryServer(debug: Boolean, stored: String): String =
    if (debug) stored.trimEnd('/') else "https://entry.example"

/**
 * Nur im Debug: liefert den bereinigten Server, wenn ein Server, aber kein
 * Token gesetzt ist; sonst null.
 */
internal fun devServerOnly(debug: Boolean, server: String, token: String): String? =
    if (!debug || server.isBlank() || token.isNotBlank()) null
    else server.trim().trimEnd('/')
