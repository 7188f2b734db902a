/*
 * Shakes the control after an early release.
 */
package app.soldaria.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// 半程松手时的摇晃反馈：方向交替、幅度递减，最后回到 0
internal suspend fun animateShake(shake: Animatable<Float, AnimationVector1D>) {
    // Five sequential 50 ms tweens take about 250 ms in total and end at rest at 0.
    listOf(1f, -1f, 0.6f, -0.4f, 0f).forEach { target ->
        shake.animateTo(target, tween(50))
    }
}
