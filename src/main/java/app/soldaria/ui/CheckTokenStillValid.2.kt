package app.soldaria.ui

import app.soldaria.SoldariaApp

/** Tells whether the stored session token is still valid. */
internal suspend fun checkTokenStillValid(app: SoldariaApp): Boolean = tokenStillValid(app)
