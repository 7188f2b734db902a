/*
 * Animates progress back to 0 with Motion.effect(), only after a press is released before
 * completion.
 */
package app.soldaria.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// 半程放弃：进度条回缩到 0（abort fill）
internal suspend fun animateProgressReset(progress: Animatable<Float, AnimationVector1D>) {
    progress.animateTo(0f, Motion.effect())
}
