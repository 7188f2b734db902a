/*
 * Keeps an exponentially smoothed gravity vector in a Compose state, seeding it from the first
 * reading.
 */
package app.soldaria.camera

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import androidx.compose.runtime.MutableState

/** [SensorEventListener] that smooths gravity readings into [gravityDelegate]. */
class GravityListener(
    private val smoothing: Float,
    private val gravityDelegate: MutableState<FloatArray?>,
) : SensorEventListener {

    override fun onSensorChanged(event: SensorEvent) {
        val prior = gravityDelegate.value
        gravityDelegate.value = if (prior == null) {
            // Copies only the first three axis values.
            event.values.copyOf(3)
        } else {
            // Each axis moves a fraction toward the new reading: smoothing 0.2, prior 0 and
            // reading 10 give 2.
            FloatArray(3) { i -> prior[i] + smoothing * (event.values[i] - prior[i]) }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
