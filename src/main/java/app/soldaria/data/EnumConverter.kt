/*
 * Maps stored enums to text and back: status and upload state by constant name, travel mode by its
 * key.
 */
package app.soldaria.data

import androidx.room.TypeConverter

/** Room-Konverter für Enums → String. */
class EnumConverter {
    @TypeConverter fun fromStatus(s: TourStatus): String = s.name
    /**
     * valueOf throws for stored names with no matching constant.
     */
    @TypeConverter fun toStatus(s: String): TourStatus = TourStatus.valueOf(s)
    @TypeConverter fun fromTravelMode(m: TravelMode): String = m.key
    @TypeConverter fun toTravelMode(s: String): TravelMode = TravelMode.fromKey(s)
    @TypeConverter fun fromUpload(s: MediumUploadStatus): String = s.name
    @TypeConverter fun toUpload(s: String): MediumUploadStatus = MediumUploadStatus.valueOf(s)
}
