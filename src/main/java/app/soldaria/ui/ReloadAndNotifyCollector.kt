package app.soldaria.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import app.soldaria.SoldariaApp
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Lädt die Webansicht bei jedem Tracker-Ereignis neu und erfragt ab Android 13 die Mitteilungserlaubnis. */
internal class ReloadAndNotifyCollector(
    private val draht: WebScreenHandle,
    private val notifyPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val app: SoldariaApp,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Reloads on every event; the emitted string itself is never used.
        draht.reload()
        // POST_NOTIFICATIONS only exists from API 33; the version check below guards it, so the
        // lint warning is silenced.
        @Suppress("InlinedApi")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Vor Android 13 gibt es keine Laufzeit-Erlaubnis für Mitteilungen, daher gleich einschalten.
            app.appScope.launch { enablePushNotifications(app) }
        }
    }
}
