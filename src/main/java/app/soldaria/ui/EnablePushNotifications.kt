package app.soldaria.ui

import app.soldaria.SoldariaApp
import app.soldaria.push.SoldariaPush

/** Schaltet Push-Mitteilungen für die App ein. */
internal suspend fun enablePushNotifications(app: SoldariaApp) {
    // Suspends until SoldariaPush.enable finishes, so callers need a coroutine, such as appScope.
    SoldariaPush.enable(app)
}
