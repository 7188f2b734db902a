/*
 * Gives each photo aspect a label, a stored string and a portrait ratio, and toggles between the
 * two.
 */
package app.soldaria.camera

/** Seitenverhältnis für Fotos; unbekannte gespeicherte Werte ergeben [STANDARD]. */
enum class PhotoAspect(val label: String, val stored: String) {
    WIDE("16:9", "16:9"),
    STANDARD("4:3", "4:3"),
    ;

    /**
     * Portrait width over height: WIDE gives 9/16 = 0.5625, and STANDARD gives 0.75.
     */
    val portraitRatio: Float get() = if (this == WIDE) 9f / 16f else 3f / 4f

    fun next(): PhotoAspect = if (this == WIDE) STANDARD else WIDE

    companion object {
        fun fromStored(value: String?): PhotoAspect = entries.firstOrNull { it.stored == value } ?: STANDARD
    }
}
