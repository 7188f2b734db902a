@file:JvmName("SignupViewModelKt")

package app.soldaria.ui

/** Sperre für das erneute Senden der Bestätigungs-Mail in Sekunden. */
private const val RESEND_LOCK_S = 60

/** Abfrage-Intervall der Verifizierungsprüfung in Millisekunden. */
private const val VERIFY_POLL_MS = 4000L
