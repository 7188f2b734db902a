/*
 * Room row for one recorded position sample of a tour, with an id that Room generates when
 * inserted as 0.
 */
package app.soldaria.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index on tourId speeds up queries that select one tour's points.
 */
@Entity(
    tableName = "track_points",
    indices = [Index("tourId")],
)
data class TrackPointEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val tourId: String,
    val lng: Double,
    val lat: Double,
    val ele: Double,
    val tOffsetS: Double,
    val accuracyM: Float,
    val speedMps: Float? = null,
)
