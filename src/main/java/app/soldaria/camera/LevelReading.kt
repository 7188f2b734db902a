package app.soldaria.camera

/** Ergebnis der Wasserwaage: Kippwinkel, nächstes 90°-Vielfaches und ob das Gerät gerade gehalten wird. */
data class LevelReading(
    /** Kippwinkel in Grad; ist das Gerät gerade, der auf [reference] gerastete Wert. */
    val angle: Float,
    /** Nächstliegendes Vielfaches von 90°, auf das gerastet wird. */
    val reference: Float,
    /** Gerade — Abweichung von [reference] unter [LEVEL_SNAP_DEGREES]. */
    val level: Boolean,
)
