package app.soldaria.push

import android.util.Log
import app.soldaria.SoldariaApp
import app.soldaria.tracker.notifyPendingImports
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Nimmt die Firebase-Nachrichten entgegen. Meldet der Server einen fertigen
 * Import, werden die ausstehenden Importe gemeldet.
 */
class SoldariaPushService : FirebaseMessagingService() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later callbacks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onRegistered(fid: String) {
        // If the application is not a SoldariaApp, nothing is sent to the server.
        val app = applicationContext as? SoldariaApp ?: return
        scope.launch {
            // Die Adresse wird nur bei angemeldetem Konto hinterlegt.
            val sitzung = app.settings.currentAccount()
            if (!sitzung.loggedIn) return@launch
            runCatching { app.apiClient.registerPushDevice(fid) }
                .onFailure { wurf ->
                    Log.w("Soldaria", "Push-Adresse konnte nicht hinterlegt werden", wurf)
                }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val app = applicationContext as? SoldariaApp ?: return
        val art = message.data["type"]
        // Messages without this type, or with any other type, are ignored.
        if (art == "import-finished") {
            scope.launch { notifyPendingImports(app) }
        }
    }
}
