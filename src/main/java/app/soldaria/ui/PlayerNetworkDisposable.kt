/*
 * Undoes a network callback registration when the Compose effect is disposed, but only if that
 * registration had succeeded.
 */
package app.soldaria.ui

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Meldet den Netz-Callback ab, falls er registriert wurde; Fehler dabei werden ignoriert. */
private class PlayerNetworkDisposable(
    private val registered: Boolean,
    private val scope: DisposableEffectScope,
    private val connectivity: ConnectivityManager?,
    private val callback: PlayerNetworkCallback,
) : DisposableEffectResult {

    override fun dispose() {
        // runCatching swallows any exception from unregistering, so disposal never throws; a null
        // connectivity manager skips the call.
        if (registered) runCatching {
            connectivity?.unregisterNetworkCallback(callback)
        }
    }
}
