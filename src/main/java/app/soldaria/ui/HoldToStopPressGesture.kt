/*
 * Handles one press of the hold-to-stop control. It hides the hint, ticks, and starts the
 * press-down and fill animations in the given scope. It then waits for release. Afterwards the
 * button scale always animates back. If the fill has not set done, the press is treated as
 * aborted.
 */
package app.soldaria.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 按住状态机：按下→进度条一路填满→填满且仍在按住时触发停止；
// 半程松手则放弃并回到初始状态（release）
internal suspend fun PressGestureScope.onPressGesture(
    haptics: HapticFeedback,
    scope: CoroutineScope,
    hintVisibleDelegate: MutableState<Boolean>,
    press: Animatable<Float, AnimationVector1D>,
    progress: Animatable<Float, AnimationVector1D>,
    stopDelegate: State<() -> Unit>,
    shortPressesDelegate: MutableIntState,
    shake: Animatable<Float, AnimationVector1D>,
) {
    // A new flag for each press. animateFilling sets it only when the fill completes, and it is
    // read after release.
    val done = Ref.BooleanRef()
    hintVisibleDelegate.value = false
    haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
    scope.launch { animatePressDown(press) }
    // Kept as a Job so that an early release can cancel it. Because it runs in scope, it keeps
    // animating while tryAwaitRelease suspends.
    val filling = scope.launch { animateFilling(progress, done, haptics, stopDelegate) }
    // Returns whether the finger lifts or the gesture is cancelled, so a cancelled gesture also
    // counts as a short press.
    tryAwaitRelease()
    scope.launch { animatePressRelease(press) }
    // Example: the user releases at half fill, done is still false, the count goes from 0 to 1,
    // and progress animates back from 0.5.
    if (!done.element) {
        filling.cancel()
        haptics.performHapticFeedback(HapticFeedbackType.Reject)
        shortPressesDelegate.intValue = shortPressesDelegate.intValue + 1
        scope.launch { animateProgressReset(progress) }
        scope.launch { animateShake(shake) }
    }
}
