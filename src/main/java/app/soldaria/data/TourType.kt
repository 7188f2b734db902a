/*
 * Maps the key stored in TourEntity.tourType to a label string and an icon drawable; unknown or
 * null keys fall back to MIXED.
 */
package app.soldaria.data

import app.soldaria.R

/**
 * Tourtypen mit gespeichertem Schlüssel, Bezeichnung und Symbol.
 */
enum class TourType(val key: String, val labelRes: Int, val iconRes: Int) {
    /**
     * Keys are persisted, so renaming one turns stored tours into MIXED.
     */
    MIXED("mixed", R.string.domain_tour_type_mixed, R.drawable.tour_type_mixed),
    HIKE("hike", R.string.domain_tour_type_hike, R.drawable.tour_type_hike),
    CITY("city", R.string.domain_tour_type_city, R.drawable.tour_type_city),
    BIKE("bike", R.string.domain_tour_type_bike, R.drawable.tour_type_bike),
    RUN("run", R.string.domain_tour_type_run, R.drawable.tour_type_run),
    MOTORCYCLE("motorcycle", R.string.domain_tour_type_motorcycle, R.drawable.tour_type_motorcycle),
    ROADTRIP("roadtrip", R.string.domain_tour_type_roadtrip, R.drawable.tour_type_roadtrip),

    ;

    companion object {
        /**
         * Linear search over entries, e.g. "bike" gives BIKE, while null or "ski" gives MIXED.
         */
        fun fromKey(key: String?): TourType = entries.firstOrNull { it.key == key } ?: MIXED
    }
}
