package app.soldaria.ui

/**
 * Einstieg, den die Shell zeigt.
 */
enum class StartDestination { LOADING, ONBOARDING, ENTRY, APP }
