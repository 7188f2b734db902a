package app.soldaria.camera

/**
 * Foto oder Video; der Kamera-Screen wechselt zwischen beiden.
 */
internal enum class CaptureMode { PHOTO, VIDEO }
