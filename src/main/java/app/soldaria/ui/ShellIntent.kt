package app.soldaria.ui

import java.net.URI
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

/** Intent-Action, die die Shell auf "Entdecken" öffnet. */
const val ACTION_OPEN_DISCOVER = "app.soldaria.OPEN_DISCOVER"

const val ROUTE_FEEDBACK = "rueckmeldung"

/**
 * Übersetzt die Intent-Action in das Shell-Ziel. Unbekannte Actions → null.
 */
fun shellTarget(action: String?): String? = when (action) {
    ACTION_OPEN_DISCOVER -> "discover"
    else -> null
}

/**
 * Rückmeldungs-Link (`soldaria://feedback?kind=…`, [FEEDBACK_KINDS]): erlaubte Art → Route
 * mit `kind`, ohne/mit Unbekanntem → Route ohne `kind`. Null für jeden Nicht-Rückmeldungs-Link.
 */
fun linkTarget(data: String?): String? {
    val uri = data?.let { runCatching { URI(it) }.getOrNull() } ?: return null
    if (uri.scheme != "soldaria" || uri.host != "feedback") return null
    val kind = (uri.rawQuery ?: "").split('&')
        .firstNotNullOfOrNull { part ->
            val kv = part.split('=')
            if (kv.size == 2 && kv[0] == "kind") kv[1] else null
        }
        ?.takeIf { it in FEEDBACK_KINDS }
    return if (kind == null) ROUTE_FEEDBACK else "$ROUTE_FEEDBACK?kind=$kind"
}
