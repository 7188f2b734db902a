/*
 * A photo id placed at a screen point, with a count.
 */
package app.soldaria.recording

data class PhotoPoint(val id: String, val point: ScreenPoint, val count: Int)
