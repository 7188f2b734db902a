/*
 * Detaches the map load-failure listener from its MapView when the owning Compose effect is
 * disposed.
 */
package app.soldaria.ui

import androidx.compose.runtime.DisposableEffectResult
import org.maplibre.android.maps.MapView

/** Meldet den Listener für Kartenladefehler wieder ab. */
private class RecordingMapFailureDisposable(
    private val mapView: MapView,
    private val failure: MapView.OnDidFailLoadingMapListener,
) : DisposableEffectResult {
    override fun dispose() {
        mapView.removeOnDidFailLoadingMapListener(failure)
    }
}
