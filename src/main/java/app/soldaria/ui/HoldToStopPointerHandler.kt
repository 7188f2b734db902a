/*
 * Connects pointer input to the hold-to-stop behaviour by handing every press that
 * detectTapGestures reports to onPressGesture. The handler keeps no state of its own. Progress,
 * press scale, shake, hint visibility and the short-press count all live in the holders passed in,
 * so whatever reads those holders sees the changes.
 */
package app.soldaria.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/** 手势监听器，将按住动画与停止动作绑定 */
internal class HoldToStopPointerHandler(
    private val haptics: HapticFeedback,
    private val scope: CoroutineScope,
    private val hintVisibleDelegate: MutableState<Boolean>,
    private val press: Animatable<Float, AnimationVector1D>,
    private val progress: Animatable<Float, AnimationVector1D>,
    private val stopDelegate: State<() -> Unit>,
    private val shortPressesDelegate: MutableIntState,
    private val shake: Animatable<Float, AnimationVector1D>,
) : PointerInputEventHandler {
    /**
     * Runs in the pointer-input coroutine, where detectTapGestures keeps handling one gesture
     * after another until that coroutine is cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        // Only onPress is supplied, so the press lambda runs as a PressGestureScope, which
        // onPressGesture extends. The qualified this@HoldToStopPointerHandler names the handler's
        // own scope field among the nested receivers.
        detectTapGestures(onPress = {
            onPressGesture(
                haptics,
                this@HoldToStopPointerHandler.scope,
                hintVisibleDelegate,
                press,
                progress,
                stopDelegate,
                shortPressesDelegate,
                shake
            )
        })
    }
}
