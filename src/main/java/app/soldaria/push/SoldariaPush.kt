package app.soldaria.push

import android.content.Context
import android.util.Log
import app.soldaria.SoldariaApp
import com.google.firebase.FirebaseApp
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

/**
 * Push-Meldungen fahren über Firebase. Ist Firebase nicht eingerichtet,
 * läuft die App ohne Push weiter.
 */
object SoldariaPush {
    /** Ob Firebase eingerichtet ist. */
    fun available(context: Context): Boolean =
        FirebaseApp.getApps(context).isNotEmpty()

    /**
     * Meldet das Gerät für Push-Meldungen am Server an.
     * Liefert, ob die Anmeldung gelang.
     */
    suspend fun enable(app: SoldariaApp): Boolean {
        // FirebaseMessaging.getInstance() needs an initialised Firebase app, so without one this
        // reports false instead of throwing.
        if (!available(app)) return false
        return runCatching {
            val messaging = FirebaseMessaging.getInstance()
            @Suppress("DEPRECATION")
            messaging.isAutoInitEnabled = true
            messaging.register().await()
            app.apiClient.registerPushDevice(
                FirebaseInstallations.getInstance().id.await(),
            )
        }.getOrElse { wurf ->
            Log.w("Soldaria", "Push konnte nicht eingeschaltet werden", wurf)
            // Any failure, including one in the server call, is logged and reported as false
            // instead of being thrown.
            false
        }
    }

    /** Meldet das Gerät am Server ab und schaltet Firebase stumm. */
    suspend fun disable(app: SoldariaApp) {
        if (!available(app)) return
        runCatching {
            // The server is called before Firebase. If that call fails, the block stops, so
            // Firebase stays registered and auto-init stays on.
            val adresse = FirebaseInstallations.getInstance().id.await()
            app.apiClient.unregisterPushDevice(adresse)
            val messaging = FirebaseMessaging.getInstance()
            messaging.unregister().await()
            @Suppress("DEPRECATION")
            messaging.isAutoInitEnabled = false
        }.onFailure { wurf ->
            Log.w("Soldaria", "Push konnte nicht abgemeldet werden", wurf)
        }
    }

    /**
     * Meldet das Gerät nur bei Firebase ab und schaltet es stumm,
     * ohne den Server zu benachrichtigen.
     */
    suspend fun forget(context: Context) {
        if (!available(context)) return
        runCatching {
            // Unlike disable, the server keeps its record of this device.
            val messaging = FirebaseMessaging.getInstance()
            messaging.unregister().await()
            @Suppress("DEPRECATION")
            messaging.isAutoInitEnabled = false
        }.onFailure { wurf ->
            Log.w("Soldaria", "Push konnte nicht vergessen werden", wurf)
        }
    }
}
