/*
 * Draws a pill-shaped stop control that calls its callback only after a pointer stays down for
 * HOLD_MS, while a rounded shape fills from the left edge. The gesture loop in HoldToStopButton
 * drives three Animatables (fill progress, sideways shake, press scale) and a short-press counter.
 * A LaunchedEffect keyed on that counter shows the hint text for HOLD_HINT_MS. StopLabel is drawn
 * twice: once in Danger and once in white clipped to the path from pill, so the text changes
 * colour where the fill covers it. Accessibility clicks skip the hold and open a confirmation
 * dialog whose confirm button calls the same callback.
 */
package app.soldaria.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.soldaria.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long the button must be held before it stops. */
const val HOLD_MS = 1_000

/**
 * Stop button that only fires after being held for [HOLD_MS]. A short press does nothing but
 * wobble the button and briefly show a hint. Accessibility clicks, which cannot hold, ask for
 * confirmation in a dialog instead.
 */
@Composable
fun HoldToStopButton(
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // The pointerInput(Unit) block is never restarted, so it reads onStop through this state to
    // reach the caller's latest lambda.
    val stop by rememberUpdatedState(onStop)
    // A counter rather than a flag, so every short press gives the LaunchedEffect a new key and
    // restarts the hint timer even while the hint is already showing.
    val shortPresses = remember { mutableIntStateOf(0) }
    val hintVisible = remember { mutableStateOf(false) }
    LaunchedEffect(shortPresses.intValue) {
        // The first composition runs with key 0, so the hint stays hidden until a real short
        // press.
        if (shortPresses.intValue == 0) return@LaunchedEffect
        hintVisible.value = true
        // If another short press changes the key during this delay, the effect is cancelled and
        // relaunched, so the hint stays up HOLD_HINT_MS after the latest short press.
        delay(HOLD_HINT_MS)
        hintVisible.value = false
    }

    val progress = remember { Animatable(0f) }
    val shake = remember { Animatable(0f) }
    val press = remember { Animatable(1f) }
    // shake runs from 1 to 0, so the offset starts at 6.dp in pixels, for example 12px at density
    // 2, and the bouncy spring swings it past zero on both sides.
    val shakePx = with(LocalDensity.current) { 6.dp.toPx() }
    val confirm = remember { mutableStateOf(false) }

    val label = stringResource(R.string.record_recording_stop)
    val hint = stringResource(R.string.record_recording_stop_hold)
    val shape = Pill

    // The label is drawn twice over the same padded size: once in danger on the pill, once in
    // white clipped to the filled part of it.
    Box(
        modifier = modifier
            .testTag(HOLD_TO_STOP_TAG)
            .graphicsLayer {
                translationX = shake.value * shakePx
                scaleX = press.value
                scaleY = press.value
            }
            .clip(shape)
            .background(Danger.copy(alpha = 0.10f))
            .border(1.dp, Danger.copy(alpha = 0.45f), shape)
            .drawBehind {
                // The fill fades in over the first eighth of the hold: at progress 0.05 alpha is
                // 0.4, and from 0.125 it is opaque. At 0 nothing is drawn, because pill would
                // still give a circle as wide as the height.
                val fillAlpha = (progress.value * 8f).coerceAtMost(1f)
                if (fillAlpha > 0f) {
                    drawPath(pill(progress, size), Danger.copy(alpha = fillAlpha))
                }
            }
            .semantics(mergeDescendants = true) {
                role = Role.Button
                // Accessibility clicks cannot hold, so they confirm in a dialog instead.
                onClick(label = label) {
                    confirm.value = true
                    true
                }
            }
            .pointerInput(Unit) {
                // A release before HOLD_MS counts as a short press; holding through fills the pill and stops.
                awaitEachGesture {
                    awaitFirstDown()
                    // A new press hides any hint at once, even while its timer is still running.
                    hintVisible.value = false
                    scope.launch { press.animateTo(0.96f) }
                    // The fill is launched in the composition scope so it runs while this gesture
                    // coroutine is suspended waiting for the release.
                    val fill = scope.launch {
                        progress.animateTo(1f, tween(HOLD_MS, easing = LinearEasing))
                    }
                    // withTimeoutOrNull gives null once HOLD_MS passes with the pointer still
                    // down, and the elvis turns that into false. The block returns true whatever
                    // waitForUpOrCancellation returns, so a cancelled gesture also counts as an
                    // early release.
                    val releasedEarly = withTimeoutOrNull(HOLD_MS.toLong()) {
                        waitForUpOrCancellation()
                        true
                    } ?: false
                    // The fill stops where it is: after an early release progress animates back
                    // from that value, and after a full hold it is already at or near 1.
                    fill.cancel()
                    scope.launch { press.animateTo(1f) }
                    if (releasedEarly) {
                        // Bumping the counter changes the LaunchedEffect key, which shows the
                        // hint.
                        shortPresses.intValue++
                        scope.launch { progress.animateTo(0f) }
                        scope.launch {
                            // Snapping to 1 first makes each short press start the wobble from
                            // full offset, even if an earlier wobble is still running.
                            shake.snapTo(1f)
                            shake.animateTo(0f, spring(dampingRatio = Spring.DampingRatioHighBouncy))
                        }
                    } else {
                        // A full hold gives haptic feedback, calls the callback, then resets
                        // progress without a reverse animation.
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        stop()
                        scope.launch { progress.snapTo(0f) }
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The Danger copy sits under the fill and is the one that carries semantics and test tags.
        StopLabel(
            hintVisible = hintVisible.value,
            label = label,
            hint = hint,
            color = Danger,
        )
        // The white copy has its semantics cleared so only the first copy is read and tagged.
        StopLabel(
            hintVisible = hintVisible.value,
            label = label,
            hint = hint,
            color = Color.White,
            modifier = Modifier
                .matchParentSize()
                .clearAndSetSemantics { }
                .drawWithContent {
                    // This uses the same zero check and the same pill path as drawBehind, so the
                    // white text shows exactly where the fill is.
                    if (progress.value > 0f) {
                        val button = pill(progress, size)
                        clipPath(button) { this@drawWithContent.drawContent() }
                    }
                },
            tagged = false,
        )
    }

    // The dialog is shown only while confirm is true; dismissing it or pressing cancel clears the
    // flag without calling stop.
    if (confirm.value) {
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = false
                    stop()
                }) {
                    // The confirm button reuses the stop label, so it reads the same as the button
                    // it confirms.
                    Text(label)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm.value = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.record_recording_stop)) },
            text = { Text(stringResource(R.string.record_recording_stop_hold)) },
        )
    }
}

/**
 * Animates between the icon and label and the hint text. Setting tagged to false keeps
 * HOLD_HINT_TAG off the white copy.
 */
@Composable
private fun StopLabel(
    hintVisible: Boolean,
    label: String,
    hint: String,
    color: Color,
    modifier: Modifier = Modifier,
    tagged: Boolean = true,
) {
    // When returning to the label (up is true), the label slides in from one full height above
    // while the hint slides out downward; showing the hint reverses both. SizeTransform(false)
    // does not clip, and snap() changes the size at once instead of animating it.
    AnimatedContent(
        targetState = hintVisible,
        modifier = modifier,
        transitionSpec = {
            val up = !targetState
            slideInVertically(Motion.spatial()) { if (up) -it else it } + fadeIn(
                Motion.effect(),
                0f,
            ) togetherWith (
                slideOutVertically(Motion.spatial()) { if (up) it else -it } + fadeOut(
                    Motion.effect(),
                    0f,
                )
                ) using SizeTransform(false) { _, _ -> snap() }
        },
        contentAlignment = Alignment.Center,
        label = "stop-label",
    ) { showHint ->
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The hint is kept to one line so the pill does not grow taller while it is shown.
            if (showHint) {
                Text(
                    text = hint,
                    // Only the drawn copy carries the tag, so tests match one node per label.
                    modifier = if (tagged) Modifier.testTag(HOLD_HINT_TAG) else Modifier,
                    color = color,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
            } else {
                // The icon has no content description because the merged semantics already read
                // the label text.
                Icon(Icons.Default.Stop, contentDescription = null, modifier = Modifier.size(18.dp), tint = color)
                Text(
                    text = label,
                    modifier = Modifier.padding(start = 8.dp),
                    color = color,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * How long the hint stays visible after the most recent short press.
 */
private const val HOLD_HINT_MS = 2_500L
/**
 * Set on the Box, so tests can find the whole button with its merged semantics.
 */
const val HOLD_TO_STOP_TAG = "hold-to-stop"

/** Test tag of the hint text; only the drawn copy carries it, not the filled twin. */
const val HOLD_HINT_TAG = "hold-to-stop-hint"

/**
 * The width grows linearly from the height to the full width, and the corner radius stays at half
 * the height, so both ends stay round. For example, with a 200x40 size and progress 0.5, filled =
 * 40 + 160 × 0.5 = 120, giving a 120-wide pill with corner radius 20.
 */
private fun pill(progress: Animatable<Float, AnimationVector1D>, size: Size): Path = Path().apply {
    val filled = size.height + (size.width - size.height) * progress.value
    val corner = size.height / 2f
    addRoundRect(RoundRect(0f, 0f, filled, size.height, CornerRadius(corner, corner)))
}
