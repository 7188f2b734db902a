/*
 * Exposes the camera aspect setting as a Flow. Each collection collects the Preferences source
 * through a CameraAspectCollector, so every snapshot yields one value.
 */
package app.soldaria.upload

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Bildformat-Flow des Kamera-Screens. */
class CameraAspectFlow(
    private val source: Flow<Preferences>,
    private val settings: Settings,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) =
        source.collect(CameraAspectCollector(collector, settings))
}
