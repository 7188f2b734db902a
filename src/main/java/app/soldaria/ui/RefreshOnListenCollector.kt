package app.soldaria.ui

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshOnListenCollector(
    private val toursWire: WebScreenHandle,
    private val discoverWire: WebScreenHandle,
    private val profileWire: WebScreenHandle,
) : FlowCollector<Boolean> {
    /**
     * False refreshes My Tours alone; true refreshes all three tabs.
     */
    override suspend fun emit(alleListen: Boolean) {
        // My Tours is always refreshed.
        toursWire.refreshData()
        if (alleListen) {
            // All lists are affected, so the other tabs are refreshed too.
            discoverWire.refreshData()
            profileWire.refreshData()
        }
    }
}
