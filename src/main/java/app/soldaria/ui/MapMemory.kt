package app.soldaria.ui

import app.soldaria.recording.MapFollow
import org.maplibre.android.camera.CameraPosition

/**
 * Die Kamera der Karte, über Screen-Wechsel hinweg erinnert.
 *
 * Ein Objekt, kein ViewModel: die Werte liegen nur im Speicher und gehen beim
 * Neustart der App verloren.
 */
object MapMemory {
    /**
     * Null until a position has been stored; read it together with tourId, which names the tour it
     * belongs to.
     */
    var camera: CameraPosition? = null

    /** Die Reise, zu der [camera] gehört. */
    var tourId: String? = null

    /** Ob seit dem letzten Blick angehalten wurde. */
    var stoppedSinceLook: Boolean = false

    /** Ob die Attribution schon gezeigt wurde. */
    var attributionShown: Boolean = false

    /** Wem die Karte folgt. */
    var follow: MapFollow? = null
}
