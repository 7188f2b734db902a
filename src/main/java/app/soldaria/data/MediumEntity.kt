/*
 * Room row for one medium of a tour; the composite key (tourId, id) lets the same medium ID recur
 * in different tours.
 */
package app.soldaria.data

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "media",
    primaryKeys = ["tourId", "id"],
    indices = [Index("tourId")],
)
/**
 * New rows start as LOCAL and without a caption.
 */
data class MediumEntity(
    val id: String,
    val tourId: String,
    val type: String,
    val file: String,
    val takenAtMs: Long,
    val anchorLng: Double?,
    val anchorLat: Double?,
    val uploadStatus: MediumUploadStatus = MediumUploadStatus.LOCAL,
    val caption: String? = null,
)
