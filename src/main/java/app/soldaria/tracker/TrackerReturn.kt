/*
 * Passes tracker return links to the open pages as a hot flow.
 */
package app.soldaria.tracker

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Rückkehr aus der Tracker-Verknüpfung: [report] reicht jeden Tracker-Link weiter,
 * [events] trägt ihn zu den offenen Seiten, die sich daraufhin neu laden.
 */
object TrackerReturn {
    /**
     * There is no replay, so a link reported while no page collects is lost; the one-slot buffer
     * lets tryEmit hand a link to a busy collector without suspending.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val events: SharedFlow<String> = _events

    // Other links (shortcuts, shares, feedback) and a missing link are not tracker returns.
    fun report(uri: String?) {
        uri?.takeIf { trackerLink(it) != null }?.let(_events::tryEmit)
    }
}
