/*
 * Maps each flash setting to its CameraX flash constant and label string, and steps through the
 * settings in declaration order.
 */
package app.soldaria.camera

import androidx.camera.core.ImageCapture
import app.soldaria.R

/**
 * Die drei Blitz-Modi der Aufnahme-Kamera.
 */
enum class BlitzModus(val ausCameraX: Int, val beschriftungRes: Int) {
    AUS(ImageCapture.FLASH_MODE_OFF, R.string.record_camera_flash_off),
    AUTOMATISCH(ImageCapture.FLASH_MODE_AUTO, R.string.record_camera_flash_auto),
    AN(ImageCapture.FLASH_MODE_ON, R.string.record_camera_flash_on);

    /**
     * Wraps at the end: AN has ordinal 2, and (2 + 1) % 3 = 0 gives AUS again.
     */
    fun naechster(): BlitzModus = entries[(ordinal + 1) % entries.size]
}
