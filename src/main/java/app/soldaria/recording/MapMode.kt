/*
 * Camera mode with a stored key; unknown or null keys fall back to FOLLOW.
 */
package app.soldaria.recording

enum class MapMode(val key: String) {
    FOLLOW("follow"),
    OVERVIEW("overview"),
    ;

    companion object {
        fun fromKey(key: String?): MapMode = entries.firstOrNull { it.key == key } ?: FOLLOW
    }
}
