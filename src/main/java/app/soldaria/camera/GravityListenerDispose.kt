package app.soldaria.camera

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Unregisters [listener] from [manager] and clears [state] on dispose. Built by
 * `rememberGravity`'s `DisposableEffect`'s `onDispose`. */
class GravityListenerDispose(
    private val manager: SensorManager,
    private val listener: GravityListener,
    private val state: MutableState<FloatArray?>,
) : DisposableEffectResult {
    override fun dispose() {
        manager.unregisterListener(listener)
        // Resetting to null makes the next reading seed fresh values instead of smoothing from
        // stale ones.
        state.value = null
    }
}
