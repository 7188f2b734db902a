/*
 * Room row for one tour: its local id is the primary key, while serverId and error record the
 * outcome of uploading.
 */
package app.soldaria.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * distanceM starts at 0.0 until finishTour stores the measured length.
 */
@Entity(tableName = "tours")
data class TourEntity(
    @PrimaryKey
    val id: String,
    val title: String?,
    val description: String?,
    val startMs: Long,
    val endMs: Long?,
    val zone: String,
    val status: TourStatus,
    val serverId: String? = null,
    val error: String? = null,
    val distanceM: Double = 0.0,
    val travelModeAuto: Boolean = false,
    // Automatisch erzeugter Titel.
    val autoTitle: String? = null,
    // Schlüssel eines TourType.
    val tourType: String? = null,
)
