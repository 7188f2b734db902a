/*
 * A disposable effect result whose dispose step does nothing.
 */
package app.soldaria.camera

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposableEffect : DisposableEffectResult {
    override fun dispose() {}
}
