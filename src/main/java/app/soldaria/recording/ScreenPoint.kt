package app.soldaria.recording

/** Ein Punkt in Bildschirmkoordinaten (Pixel). */
data class ScreenPoint(val x: Float, val y: Float)
