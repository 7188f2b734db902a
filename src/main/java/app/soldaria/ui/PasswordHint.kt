/*
 * Lists the hints a password assessment can carry.
 */
package app.soldaria.ui

/** Hinweis zur Passwortbewertung. */
enum class PasswordHint {
    NONE, MORE_CHARS, COMMON, REPETITION, SEQUENCE, PERSONAL, LONGER, ALMOST,
}
