/*
 * Turns the Preferences source into a Boolean level-switch flow. Every collect call collects the
 * source through a CameraLevelCollector, one value per snapshot.
 */
package app.soldaria.upload

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Wasserwaagen-Schalter des Kamera-Screens. */
class CameraLevelFlow(
    private val source: Flow<Preferences>,
    private val settings: Settings,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect(CameraLevelCollector(collector, settings))
}
