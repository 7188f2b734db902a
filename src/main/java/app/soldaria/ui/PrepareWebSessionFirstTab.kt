package app.soldaria.ui

import app.soldaria.SoldariaApp

/**
 * Same call as the second tab; forced is passed on unchanged.
 */
private suspend fun prepareWebSessionFirstTab(app: SoldariaApp, forced: Boolean) = prepareWebSession(app, forced)
