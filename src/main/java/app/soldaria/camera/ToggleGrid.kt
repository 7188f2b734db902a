/*
 * Persists the inverse of the grid flag currently shown.
 */
package app.soldaria.camera

import androidx.compose.runtime.State

import app.soldaria.SoldariaApp

internal suspend fun toggleGrid(app: SoldariaApp, showGrid: State<Boolean>) {
    app.settings.setCameraGrid(!showGrid.value)
}
