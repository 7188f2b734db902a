@file:JvmName("MapFollowKt")

package app.soldaria.recording

/**
 * Approximate length in meters of one degree of latitude.
 */
private const val METERS_PER_DEGREE: Double = 111_320.0
