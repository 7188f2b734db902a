package app.soldaria.ui

import app.soldaria.recording.PhotoPoint
import app.soldaria.recording.ScreenPoint

/**
 * Bildschirm-Geometrie einer Skizze: Linienpunkte und Medienpunkte.
 */
internal data class Skizzengeometrie(
    val line: List<ScreenPoint>,
    val media: List<PhotoPoint>,
)
