/*
 * Emits the stored set of asked permission names for each preferences snapshot.
 */
package app.soldaria.upload

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class AskedPermissionsFlowCollector(
    private val collector: FlowCollector<Set<String>>,
    private val settings: Settings,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // An unset key yields an empty set, never null.
        collector.emit(value[settings.keyAskedPermissions] ?: emptySet())
    }
}
