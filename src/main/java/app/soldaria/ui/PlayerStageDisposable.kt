/*
 * Ends the player's stage when its Compose effect is disposed. It first stops lifecycle callbacks,
 * then gives the saved orientation, cutout mode, activity, window, inset controller and stage flag
 * to leaveStage to restore.
 */
package app.soldaria.ui

import android.app.Activity
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Aufräumen beim Verlassen des Players: Observer entfernen und die Bühne verlassen. */
internal class PlayerStageDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val orientationBefore: Int?,
    private val activity: Activity?,
    private val controls: WindowInsetsControllerCompat?,
    private val cutoutModeBefore: Int?,
    private val window: Window?,
    private val onStage: MutableState<Boolean>,
) : DisposableEffectResult {

    override fun dispose() {
        // The observer is removed before the stage is left, so lifecycle events stop reaching it
        // once teardown begins.
        lifecycle.removeObserver(observer)
        leaveStage(
            orientationBefore,
            activity,
            controls,
            cutoutModeBefore,
            window,
            onStage,
        )
    }
}
