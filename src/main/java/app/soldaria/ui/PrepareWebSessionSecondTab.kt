package app.soldaria.ui

import app.soldaria.SoldariaApp

/**
 * Same call as the first tab; forced is passed on unchanged.
 */
private suspend fun prepareWebSessionSecondTab(app: SoldariaApp, forced: Boolean) = prepareWebSession(app, forced)
