package app.soldaria.upload

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Last-used map mode + zoom; either value is null when not yet saved. */
internal class MapPrefsFlow(
    private val source: Flow<Preferences>,
    private val settings: Settings,
) : Flow<Pair<String?, Double?>> {

    /**
     * Emits a pair for every snapshot, even when neither mode nor zoom changed.
     */
    override suspend fun collect(collector: FlowCollector<Pair<String?, Double?>>) {
        source.collect(MapPrefsFlowCollector(collector, settings))
    }
}
