/*
 * A single flag says that recording should be opened: launch intents and other callers raise it,
 * and the shell reads and lowers it.
 */
package app.soldaria.recording

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Vorgemerkter Wunsch, eine Aufnahme zu beginnen. Leiste, Touren-Knopf, Webseite, Widget und
 * Verknüpfung setzen ihn; die Shell liest [pending] und räumt ihn mit [clear] ab.
 */
object RecordIntent {
    /** The action of the widget's and the launcher shortcuts' launch intents. */
    const val ACTION_OPEN_RECORDING = "app.soldaria.OPEN_RECORDING"

    /**
     * Raising a wish that is already raised changes nothing, so requests are never counted.
     */
    private val wish = MutableStateFlow(false)
    val pending: StateFlow<Boolean> = wish

    fun request() { wish.value = true }

    /** Only [ACTION_OPEN_RECORDING] requests; other actions leave the wish as it is. */
    fun fromLaunch(action: String?) {
        if (action == ACTION_OPEN_RECORDING) request()
    }

    fun clear() { wish.value = false }
}
