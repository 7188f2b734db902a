/*
 * Tears down the recording map when its Compose effect ends. It stops lifecycle forwarding, marks
 * the map as hidden, saves the camera, and then takes the MapView through pause, stop and destroy.
 */
package app.soldaria.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.soldaria.recording.RecordingState
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

/** Beim Verlassen der Aufnahme Kamera merken und erst dann die Ressourcen lösen. */
private class RecordingMapViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
    private val mapRefDelegate: MutableState<MapLibreMap?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        RecordingState.mapVisible = false
        // The camera is read before onDestroy; if no map was ever attached, the stored camera is
        // left unchanged.
        mapRefDelegate.value?.let { MapMemory.camera = it.cameraPosition }
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
    }
}
