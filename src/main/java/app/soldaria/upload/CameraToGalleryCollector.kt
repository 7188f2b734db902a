/*
 * Maps each Preferences snapshot to the camera-to-gallery switch for the downstream collector.
 */
package app.soldaria.upload

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Liest aus den Einstellungen den Kamera→Galerie-Schalter, Standard: an. */
class CameraToGalleryCollector(
    private val collector: FlowCollector<Boolean>,
    private val settings: Settings,
) : FlowCollector<Preferences> {
    /**
     * Unlike the grid and level switches, a missing key yields true, so the switch reads as on
     * until it is stored.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(value[settings.keyCameraToGallery] ?: true)
}
