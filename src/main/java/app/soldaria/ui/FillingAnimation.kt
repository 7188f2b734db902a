/*
 * Drives the hold-to-stop fill: animates progress linearly to 1 over HOLD_MS, then flags
 * completion, plays a confirm haptic and invokes the current stop action.
 */
package app.soldaria.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlin.jvm.internal.Ref

// 按住一路填满进度条，至满时自动触发停止（filling）
internal suspend fun animateFilling(
    progress: Animatable<Float, AnimationVector1D>,
    done: Ref.BooleanRef,
    haptics: HapticFeedback,
    stopDelegate: State<() -> Unit>,
) {
    // If the fill is cancelled here, the call throws, so the steps below run only when the fill
    // finishes.
    progress.animateTo(1f, tween(HOLD_MS, easing = LinearEasing))
    done.element = true
    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
    stopDelegate.value()
}
