package app.soldaria.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Web-Screen-States je Schlüssel, mit LRU-Limit (höchstens 4 Einträge,
 * gemountete Screens werden dabei nie abgeräumt).
 */
class WebScreenStore {
    /**
     * Insertion order is the LRU order: the first entry is the oldest, the last the most recently
     * requested.
     */
    private val states = LinkedHashMap<String, WebScreenState>()

    /** Anzahl der Aufrufe von [trimToNewest] – reaktiv beobachtbar. */
    var trims by mutableIntStateOf(0)
        private set

    /** Screen-State für einen Schlüssel; bei mehr als 4 Einträgen wird per LRU getrimmt. */
    fun state(key: String): WebScreenState {
        // Removing and re-inserting moves the key to the end. A plain put would keep its old
        // position.
        val existing = states.remove(key)
        val target = existing ?: WebScreenState()
        // Wieder angefordert – eine aufgeschobene Freigabe entfällt.
        target.releaseWhenDetached = false
        // LRU-Rang: als jüngster Screen nach hinten schieben.
        states[key] = target
        // Beim Überschreiten des Limits den ältesten nicht gemounteten
        // Screen freigeben; sind alle gemountet, bleibt die Map größer.
        while (states.size > 4) {
            // The entry just asked for is never evicted. If every other entry is mounted, the
            // method stops trimming and the map stays above 4 entries.
            val oldestKey = states.entries.firstOrNull { !it.value.mounted && it.value !== target }?.key ?: return target
            val oldest = states.remove(oldestKey)
            oldest?.release()
        }
        return target
    }

    private fun releaseOrDefer(state: WebScreenState) {
        if (state.mounted) {
            // Noch gemountet – abräumen, sobald der Host unmountet.
            state.releaseWhenDetached = true
        } else {
            state.release()
        }
    }

    /**
     * Nur den jüngsten Screen behalten; alle anderen geben ihre WebView
     * sofort frei, gemountete sobald sie unmounten.
     */
    fun trimToNewest() {
        val newest = states.keys.lastOrNull()
        // Iterate over a copy, because removing from the map while iterating it would throw
        // ConcurrentModificationException.
        for ((key, state) in states.entries.toList()) {
            if (key == newest) continue
            if (state.mounted) {
                state.releaseWhenDetached = true
                continue
            }
            states.remove(key)
            state.release()
        }
        trims += 1
    }

    /** Alle Web-Screen-States freigeben. */
    fun clear() {
        // Mounted states leave the map now, but are only released later through their flag.
        states.values.forEach { releaseOrDefer(it) }
        states.clear()
    }
}
