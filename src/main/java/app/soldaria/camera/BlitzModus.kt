package app.soldaria.camera

import app.soldaria.R

/**
 * Die drei Blitz-Modi der Aufnahme-Kamera.
 */
enum class BlitzModus(val ausCameraX: Int, val beschriftungRes: Int) {
    AUS(2, R.string.record_camera_flash_off),
    AUTOMATISCH(0, R.string.record_camera_flash_auto),
    AN(1, R.string.record_camera_flash_on);

    /**
     * Cycles in declaration order, so AN wraps back to AUS; reordering changes the sequence.
     */
    fun naechster(): BlitzModus = entries[(ordinal + 1) % entries.size]
}
