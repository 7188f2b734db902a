package app.soldaria.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** [DisposableEffectResult], das beim Verlassen des Effekts den Lifecycle-Beobachter wieder entfernt. */
class LifecycleObserverRemover(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    /**
     * Without this removal the observer stays registered after the effect leaves and keeps
     * receiving lifecycle events.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
