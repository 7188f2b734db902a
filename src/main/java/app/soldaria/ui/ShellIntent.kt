package app.soldaria.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Vorgemerktes Shell-Ziel; [request] setzt es, [clear] räumt es wieder ab.
 */
object ShellIntent {
    private val _tab = MutableStateFlow<String?>(null)
    val tab: StateFlow<String?> = _tab

    fun request(route: String) { _tab.value = route }

    fun clear() { _tab.value = null }
}
