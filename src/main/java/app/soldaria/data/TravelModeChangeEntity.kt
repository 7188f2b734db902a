/*
 * Room row recording that a tour switched to a travel mode at offset tOffsetS.
 */
package app.soldaria.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexed on tourId, like track_points, for per-tour lookups.
 */
@Entity(
    tableName = "travel_mode_changes",
    indices = [Index("tourId")],
)
data class TravelModeChangeEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val tourId: String,
    val tOffsetS: Double,
    val travelMode: TravelMode,
)
