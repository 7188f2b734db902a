package app.soldaria.ui

/** Animates the back progress back to zero. */
internal suspend fun resetHomeBackProgress(
    state: HomeBackState,
) {
    // Animated rather than snapped, so the screen eases back from any progress.
    state.progress.animateTo(0f, Motion.spatial())
}
