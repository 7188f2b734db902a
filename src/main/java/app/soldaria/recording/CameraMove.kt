package app.soldaria.recording

/** Eine Kamerabewegung. */
sealed interface CameraMove {
    /** Auf die Box sitzen. */
    data class Fit(val bounds: GeoBounds) : CameraMove

    /** Auf einen Punkt zentrieren, mit Zoom. */
    data class Center(val point: TrackPoint, val zoom: Double) : CameraMove

    /** Nicht bewegen. */
    data object Stay : CameraMove
}
