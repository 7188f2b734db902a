package app.soldaria.camera

/**
 * Private at top level, so only code in this file can use it.
 */
private enum class CaptureMode { PHOTO, VIDEO }
