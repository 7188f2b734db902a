package app.soldaria.data

import androidx.annotation.StringRes
import app.soldaria.R

// Eleven travel modes. `key` is the lowercase stored form; `labelRes`
// is the display label.
enum class TravelMode(
    val key: String,
    @param:StringRes val labelRes: Int,
) {
    /**
     * Keys are the stored form: renaming one makes stored rows read back as WALK through fromKey.
     */
    WALK("walk", R.string.domain_travel_walk),
    RUN("run", R.string.domain_travel_run),
    BIKE("bike", R.string.domain_travel_bike),
    MOPED("moped", R.string.domain_travel_moped),
    CAR("car", R.string.domain_travel_car),
    JEEP("jeep", R.string.domain_travel_jeep),
    TRAM("tram", R.string.domain_travel_tram),
    BUS("bus", R.string.domain_travel_bus),
    TRAIN("train", R.string.domain_travel_train),
    FERRY("ferry", R.string.domain_travel_ferry),
    PLANE("plane", R.string.domain_travel_plane),
    ;

    companion object {
        // Unknown keys fall back to WALK.
        fun fromKey(s: String): TravelMode = byKey(s) ?: WALK
        /**
         * Exact, case-sensitive match; null when no key fits.
         */
        fun byKey(s: String): TravelMode? = entries.firstOrNull { it.key == s }
    }
}
