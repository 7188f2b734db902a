/*
 * Maps each Preferences snapshot to the camera grid switch and passes it to the downstream
 * collector.
 */
package app.soldaria.upload

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CameraGridCollector(
    private val collector: FlowCollector<Boolean>,
    private val settings: Settings,
) : FlowCollector<Preferences> {
    /**
     * A missing key counts as off, so false is emitted.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(value[settings.keyCameraGrid] ?: false)
}
