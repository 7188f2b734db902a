package app.soldaria.ui

import android.net.ConnectivityManager
import android.net.Network
import android.view.View
import androidx.compose.runtime.State

/**
 * Sobald das Netz zurück ist, lädt der Player nach, falls der aktuelle
 * Ladezustand das verlangt.
 */
internal class PlayerNetworkCallback(
    private val view: View,
    private val currentLoad: State<PlayerLoad>,
    private val currentRetry: State<() -> Unit>,
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        // onAvailable runs on a ConnectivityManager thread; posting moves the state read and retry
        // onto the UI thread.
        view.post {
            if (currentLoad.value.reloadOnNetwork()) currentRetry.value()
        }
    }
}
