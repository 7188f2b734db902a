package app.soldaria.ui

import androidx.lifecycle.Lifecycle

/** Prüft, ob der Lebenszyklus mindestens RESUMED erreicht hat. */
internal suspend fun isResumed(state: Lifecycle.State): Boolean =
    state.isAtLeast(Lifecycle.State.RESUMED)
