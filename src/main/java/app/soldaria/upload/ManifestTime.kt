/*
 * Carries a serializable time span as start and end strings plus a zone string.
 */
package app.soldaria.upload

import kotlinx.serialization.Serializable

@Serializable
data class ManifestTime(
    val start: String,
    val end: String,
    val zone: String,
)
