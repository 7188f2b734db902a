package app.soldaria.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Entfernt den Lifecycle-Observer der Karte, sofern ein Lifecycle vorhanden ist. */
private class RecordingLifecycleDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // A null lifecycle makes dispose a no-op; removing an absent observer does nothing.
        lifecycle?.removeObserver(observer)
    }
}
