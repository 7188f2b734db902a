package app.soldaria.camera

/** Position and size of a rectangle on screen. */
data class FrameRect(val left: Float, val top: Float, val width: Float, val height: Float)
