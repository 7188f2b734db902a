package app.soldaria.upload

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Whether the collapse hint has been dismissed; false when unset. */
internal class CollapseHintFlow(
    private val source: Flow<Preferences>,
    private val settings: Settings,
) : Flow<Boolean> {

    /**
     * Emits once per preferences snapshot, including ones where only unrelated keys changed.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(CollapseHintFlowCollector(collector, settings))
    }
}
