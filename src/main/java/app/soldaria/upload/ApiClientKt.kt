package app.soldaria.upload

/** Zeitlimit der Zonen-Abfrage in Millisekunden. */
internal const val ZONE_TIMEOUT_MS = 5_000L

/**
 * Token-Widerruf-Entscheidung: verworfen wird NUR, wenn wir nicht selber
 * gerade abmelden UND der Store noch denselben Token haelt – ein 401 eines aelteren
 * Laufs darf den schon erneuerten Verband NICHT loeschen.
 */
internal fun isRevocation(
    revokedToken: String,
    storedToken: String?,
    signingOut: Boolean,
): Boolean = !signingOut && storedToken == revokedToken
