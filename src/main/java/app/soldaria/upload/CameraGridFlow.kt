/*
 * Turns the Preferences source into a Boolean grid-switch flow. Every collect call collects the
 * source through a CameraGridCollector, one value per snapshot.
 */
package app.soldaria.upload

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Gitter-Schalter des Kamera-Screens. */
class CameraGridFlow(
    private val source: Flow<Preferences>,
    private val settings: Settings,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect(CameraGridCollector(collector, settings))
}
