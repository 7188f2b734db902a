/*
 * Supplies two spring specs that callers choose by the kind of movement, passing
 * visibilityThreshold through unchanged.
 */
package app.soldaria.ui

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring

/**
 * Zwei Spring-Vorgaben: spatial (Dämpfung 0.78) für räumliche Bewegung,
 * effect (Dämpfung 1.0) ohne Schwingen.
 */
object Motion {
    /**
     * A damping ratio below 1 lets the value overshoot slightly before it settles.
     */
    fun <T> spatial(visibilityThreshold: T? = null): FiniteAnimationSpec<T> =
        spring<T>(dampingRatio = 0.78f, stiffness = 400f, visibilityThreshold = visibilityThreshold)

    fun <T> effect(visibilityThreshold: T? = null): FiniteAnimationSpec<T> =
        spring<T>(dampingRatio = 1f, stiffness = 1500f, visibilityThreshold = visibilityThreshold)
}
