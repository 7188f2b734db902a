package app.soldaria.ui

/**
 * Where a link tapped in the web screen should go, as decided by classifyLink.
 */
sealed class WebLink {
    /** Stays in the WebView as it is. */
    data object Stay : WebLink()

    /** A profile on this server, by its handle. */
    data class Profile(val handle: String) : WebLink()

    /** The server's sign-in page: the session is signed out. */
    data object SignedOut : WebLink()

    /** The server's account page. */
    data object Account : WebLink()

    /** A tour on this server, by its id. */
    data class Tour(val id: String) : WebLink()

    /** An app-internal soldaria://device link, handed through as it is. */
    data class Device(val uri: String) : WebLink()

    /** Anything else: another origin or another page. */
    data class External(val url: String) : WebLink()
}
