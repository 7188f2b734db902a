/*
 * Ends a Compose disposable effect by disabling the orientation listener, which stops its angle
 * updates.
 */
package app.soldaria.camera

import androidx.compose.runtime.DisposableEffectResult

internal class ListenerDisposer(
    private val listener: OrientationListener,
) : DisposableEffectResult {
    override fun dispose() {
        listener.disable()
    }
}
