/*
 * Forwards the camera aspect string from each Preferences snapshot to the downstream collector.
 */
package app.soldaria.upload

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CameraAspectCollector(
    private val collector: FlowCollector<String?>,
    private val settings: Settings,
) : FlowCollector<Preferences> {
    /**
     * An absent key emits null, because no default is substituted.
     */
    override suspend fun emit(value: Preferences) = collector.emit(value[settings.keyCameraAspect])
}
