/*
 * Each collection of this flow starts its own collection of source, with an AccountFlowCollector
 * doing the mapping per snapshot.
 */
package app.soldaria.upload

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Reactive account, built from every preferences snapshot. */
internal class AccountFlow(
    private val source: Flow<Preferences>,
    private val settings: Settings,
) : Flow<Account> {

    override suspend fun collect(collector: FlowCollector<Account>) {
        // Cold: nothing is read until collected, and cancelling the collector also stops source.
        source.collect(AccountFlowCollector(collector, settings))
    }
}
