package app.soldaria.ui

import app.soldaria.SoldariaApp

/**
 * Same check as the first tab; the result is returned as is.
 */
private suspend fun tokenValidSecondTab(app: SoldariaApp): Boolean = tokenStillValid(app)
