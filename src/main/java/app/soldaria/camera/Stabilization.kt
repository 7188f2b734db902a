package app.soldaria.camera

/** Art der Bildstabilisierung. */
enum class Stabilization {
    NONE,
    PREVIEW,
    VIDEO_ONLY,
}

/** Stabilisierung nur bei Video: bevorzugt für die Vorschau, sonst nur für das Video, sonst keine. */
fun chooseStabilization(fuerVideo: Boolean, vorschauMoeglich: Boolean, videoMoeglich: Boolean): Stabilization = when {
    // Photos never get stabilization, whatever the device supports.
    !fuerVideo -> Stabilization.NONE
    vorschauMoeglich -> Stabilization.PREVIEW
    videoMoeglich -> Stabilization.VIDEO_ONLY
    else -> Stabilization.NONE
}
