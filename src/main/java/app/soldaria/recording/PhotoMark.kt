/*
 * A photo, by id, at a longitude and latitude.
 */
package app.soldaria.recording

data class PhotoMark(val id: String, val lng: Double, val lat: Double)
