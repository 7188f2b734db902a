package app.soldaria.ui

import app.soldaria.SoldariaApp

/**
 * Passes forced through unchanged; the result is whatever prepareWebSession returns.
 */
private suspend fun prepareSession(app: SoldariaApp, forced: Boolean): Boolean =
    prepareWebSession(app, forced)

/** Startet die Sitzungsvorbereitung ohne erzwungenen Neuaufbau. */
internal suspend fun runPrepare(prepare: suspend (Boolean) -> Unit) = prepare(false)
