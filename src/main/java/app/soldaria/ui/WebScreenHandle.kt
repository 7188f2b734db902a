package app.soldaria.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** The connection between the shell and the web screen: actions the screen
 *  registers and the scroll position it reports. */
class WebScreenHandle {
    /**
     * These callbacks are null until the screen registers them; calls made before then do nothing,
     * except refresh and reload requests.
     */
    internal var send: ((action: String, args: List<String>) -> Unit)? = null
    internal var pullRefresh: (() -> Unit)? = null
    /** Refreshes the page's data without reloading the page. */
    internal var quietRefresh: (() -> Unit)? = null
    internal var reloadPage: (() -> Unit)? = null
    /**
     * Set by refreshData or reload while nothing is registered, and cleared by takePendingReload;
     * both requests share this one flag.
     */
    private var reloadWanted = false
    internal var toTop: (() -> Unit)? = null
    val bridge = BridgeSheetState()

    /**
     * Compose state written only inside this module, so readers recompose on scroll.
     */
    var scrollY by mutableIntStateOf(0)
        internal set

    /** Refreshes the page's data, or remembers the request until the page can take it. */
    fun refreshData() {
        val reload = quietRefresh
        if (reload == null) {
            reloadWanted = true
            return
        }
        reload()
    }

    /** A tap on the tab already selected: scroll to the top, or refresh when
     *  already there. Does nothing while a mask or back is showing. */
    fun reselect() {
        // A tap while the mask or back is showing is ignored.
        if (bridge.webMask || bridge.webBack) return
        (if (scrollY > 0) toTop else pullRefresh)?.invoke()
    }

    /** Asks the page to open [kind]. */
    fun open(kind: String) {
        send?.invoke("open", listOf(kind))
    }

    /** Reloads the page, or remembers the request until the page can take it. */
    fun reload() {
        val refresh = reloadPage
        if (refresh == null) {
            reloadWanted = true
            return
        }
        refresh()
    }

    /** Whether a reload was asked for before the page could take it; clears the request. */
    internal fun takePendingReload(): Boolean = reloadWanted.also { reloadWanted = false }
}
