/*
 * Reads the tracker return link: trackerLink checks its scheme and host and parses the query into
 * a map, from which completionFromDeepLink needs provider, state and ticket.
 */
package app.soldaria.tracker

import java.net.URI
import java.net.URLDecoder

/** What a return link hands back for redeeming the connection on the server. */
data class TrackerCompletion(val provider: String, val state: String, val ticket: String)

/**
 * Der Rückweg der Tracker-Autorisierung: `soldaria://tracker?provider=…&state=…&ticket=…`.
 * The server's authorisation page redirects there; a refusal comes back with `error=` instead of a ticket.
 */
internal fun trackerLink(data: String?): Map<String, String>? {
    /**
     * A null or unparseable string gives null.
     */
    val uri = data?.let { runCatching { URI(it) }.getOrNull() } ?: return null
    if (uri.scheme != "soldaria" || uri.host != "tracker") return null
    /**
     * Only key=value parts are kept and only values are decoded, and a repeated key keeps its last
     * value: "provider=x&state=a%20b&flag" gives provider x and state "a b".
     */
    return (uri.rawQuery ?: "").split('&').mapNotNull { part ->
        val kv = part.split('=', limit = 2)
        if (kv.size == 2) kv[0] to URLDecoder.decode(kv[1], "UTF-8") else null
    }.toMap()
}

/** The completion a return link carries; null for any other link and for a return without a ticket. */
fun completionFromDeepLink(data: String?): TrackerCompletion? {
    val query = trackerLink(data) ?: return null
    return TrackerCompletion(
        query["provider"] ?: return null,
        query["state"] ?: return null,
        query["ticket"] ?: return null,
    )
}
