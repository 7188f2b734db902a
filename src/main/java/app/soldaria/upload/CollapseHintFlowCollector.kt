/*
 * Emits the collapse-hint-done flag from each preferences snapshot.
 */
package app.soldaria.upload

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class CollapseHintFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val settings: Settings,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // An unset key is reported as false, never null.
        collector.emit(value[settings.keyCollapseHintDone] ?: false)
    }
}
