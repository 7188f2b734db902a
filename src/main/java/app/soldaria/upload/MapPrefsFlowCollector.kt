/*
 * Emits the saved map mode and zoom as a pair for each preferences snapshot.
 */
package app.soldaria.upload

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class MapPrefsFlowCollector(
    private val collector: FlowCollector<Pair<String?, Double?>>,
    private val settings: Settings,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // The halves are read independently, so either may be null alone.
        collector.emit(value[settings.keyMapMode] to value[settings.keyMapZoom])
    }
}
