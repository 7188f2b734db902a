package app.soldaria.ui

import app.soldaria.SoldariaApp

/**
 * Same check as the second tab; the result is returned as is.
 */
private suspend fun tokenValidFirstTab(app: SoldariaApp): Boolean = tokenStillValid(app)
