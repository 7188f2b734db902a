package app.soldaria.upload

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class MapPrefsFlowCollector(
    private val collector: FlowCollector<Pair<String?, Double?>>,
    private val settings: Settings,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val p = value
        // Both halves pass through as-is; no default is substituted for an unset key.
        val v = p[settings.keyMapMode] to p[settings.keyMapZoom]
        collector.emit(v)
    }
}
