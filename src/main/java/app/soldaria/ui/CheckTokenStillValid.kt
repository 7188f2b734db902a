package app.soldaria.ui

import app.soldaria.SoldariaApp
import app.soldaria.upload.ApiError

/** Tells whether the stored session token is still valid. */
internal suspend fun checkTokenStillValid(app: SoldariaApp): Boolean = tokenStillValid(app)

/**
 * Fragt den Server, ob der API-Token noch gilt. Nur eine Abweisung (401) heißt nein – die hat den
 * Token dann schon verworfen ([app.soldaria.upload.isRevocation]); offline bleibt die Sitzung.
 */
internal suspend fun tokenStillValid(app: SoldariaApp): Boolean =
    (runCatching { app.apiClient.accountState() }.exceptionOrNull() as? ApiError)?.status != 401
