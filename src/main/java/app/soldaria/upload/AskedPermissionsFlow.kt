package app.soldaria.upload

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Which runtime permission names we've already asked for; empty when unset. */
internal class AskedPermissionsFlow(
    private val source: Flow<Preferences>,
    private val settings: Settings,
) : Flow<Set<String>> {

    /**
     * Each collection subscribes to source anew, emitting one set per preferences snapshot,
     * changed or not.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        source.collect(AskedPermissionsFlowCollector(collector, settings))
    }
}
