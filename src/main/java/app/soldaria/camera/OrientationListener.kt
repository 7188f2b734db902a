/*
 * Buckets device tilt angles into four Surface rotations and writes each result into shared
 * Compose state for readers to observe.
 */
package app.soldaria.camera

import android.content.Context
import android.view.OrientationEventListener
import android.view.Surface

import androidx.compose.runtime.MutableState

/**
 * Переводит угол наклона устройства в поворот Surface и пишет его в [rotation].
 */
class OrientationListener(
    context: Context,
    private val rotation: MutableState<Int>,
) : OrientationEventListener(context) {

    override fun onOrientationChanged(grad: Int) {
        // An unknown angle, reported when the device lies nearly flat, keeps the previous
        // rotation.
        if (grad == ORIENTATION_UNKNOWN) return
        val newRot = when {
            // For example, 90° yields ROTATION_270, while 315–359 and 0–44 fall through to
            // ROTATION_0.
            grad in 45..134 -> Surface.ROTATION_270
            grad in 135..224 -> Surface.ROTATION_180
            grad in 225..314 -> Surface.ROTATION_90
            else -> Surface.ROTATION_0
        }
        rotation.value = newRot
    }
}
