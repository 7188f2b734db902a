/*
 * Hands each value emitted by TrackerReturn.events to a ReloadAndNotifyCollector, which reloads
 * the web screen and then handles the notification permission.
 */
package app.soldaria.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import app.soldaria.SoldariaApp
import app.soldaria.tracker.TrackerReturn

internal suspend fun collectTrackerEvents(
    draht: WebScreenHandle,
    notifyPermission: ManagedActivityResultLauncher<String, Boolean>,
    app: SoldariaApp,
) {
    TrackerReturn.events.collect(ReloadAndNotifyCollector(draht, notifyPermission, app))
}
