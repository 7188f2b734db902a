/*
 * Persists the inverse of the level indicator flag currently shown.
 */
package app.soldaria.camera

import androidx.compose.runtime.State

import app.soldaria.SoldariaApp

internal suspend fun toggleLevel(app: SoldariaApp, showLevel: State<Boolean>) {
    app.settings.setCameraLevel(!showLevel.value)
}
