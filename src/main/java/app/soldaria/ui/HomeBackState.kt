package app.soldaria.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Zustand der Zurück-Geste: der Fortschritt als Animation und die Richtung,
 * aus der gewischt wird (von der linken Kante oder nicht).
 */
class HomeBackState {
    /**
     * Starts at 0f, meaning no back gesture is in progress.
     */
    val progress = Animatable(0f)

    /**
     * Defaults to true until a gesture reports its edge.
     */
    var fromLeft by mutableStateOf(true)
}
