/*
 * Publishes the camera-to-gallery switch as a Boolean flow by collecting the Preferences source
 * through a CameraToGalleryCollector. Every snapshot emits, so unchanged values repeat.
 */
package app.soldaria.upload

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Ist der Schalter „Kamerafotos in die Galerie“ eingeschaltet? */
class CameraToGalleryFlow(
    private val source: Flow<Preferences>,
    private val settings: Settings,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect(CameraToGalleryCollector(collector, settings))
}
