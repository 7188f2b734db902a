/*
 * Restores the scale holder to 1 using Motion.spatial(). It is launched after every release.
 */
package app.soldaria.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// 抬起：按钮恢复到 1.0（press up）
internal suspend fun animatePressRelease(press: Animatable<Float, AnimationVector1D>) {
    press.animateTo(1f, Motion.spatial())
}
