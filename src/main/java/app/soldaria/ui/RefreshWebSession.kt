package app.soldaria.ui

import app.soldaria.SoldariaApp

/** Prepares the web session for the tab content, optionally forced, and returns its result. */
internal suspend fun refreshWebSession(app: SoldariaApp, forced: Boolean): Boolean =
    prepareWebSession(app, forced)
