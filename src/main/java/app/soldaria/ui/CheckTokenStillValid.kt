package app.soldaria.ui

import app.soldaria.SoldariaApp

/** Prüft, ob der Token noch gültig ist. */
private suspend fun checkTokenStillValid(app: SoldariaApp): Boolean = tokenStillValid(app)
