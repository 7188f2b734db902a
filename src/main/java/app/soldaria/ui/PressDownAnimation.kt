/*
 * Shrinks the button scale holder to 0.97 with Motion.effect() when a press begins.
 */
package app.soldaria.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// 按下：按钮缩小到 0.97（press down）
internal suspend fun animatePressDown(press: Animatable<Float, AnimationVector1D>) {
    press.animateTo(0.97f, Motion.effect())
}
