package app.soldaria.ui

import java.net.URI
import java.net.URLDecoder

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** A leading language segment of a path. */
private val LANGUAGE_PREFIX = Regex("^/(de|en)(?=/|$)")

private val TOUR_PATH = Regex("^/tour/([^/]+)$")

/** A profile path, /@handle. */
private val HANDLE_PATH = Regex("^/@([A-Za-z0-9_.-]+)$")

/** The sign-in page, with or without a language segment. */
private val LOGIN_PATH = Regex("^/(?:(?:de|en)/)?login(?:\\.html)?$")

/** A path without its language segment; "/" when nothing is left. */
private fun withoutLanguage(path: String): String {
    // Only a leading de or en segment standing alone is removed: "/de/tour/x" becomes "/tour/x",
    // "/design" stays, and "/de" becomes "/".
    val stripped = path.replace(LANGUAGE_PREFIX, "")
    return stripped.ifEmpty { "/" }
}

/** The lowercased scheme, host and non-default port of a URI; null without a host or scheme. */
private fun origin(uri: URI): String? {
    val host = uri.host ?: return null
    val scheme = uri.scheme?.lowercase() ?: return null
    val port = uri.port.takeIf { it != -1 }?.let { port ->
        val standard = (scheme == "https" && port == 443) || (scheme == "http" && port == 80)
        if (standard) "" else ":$port"
    } ?: ""
    return "$scheme://${host.lowercase()}$port"
}

/** The server's landing page, with or without a language segment. */
private val LANDING_PATH = Regex("^/(?:(?:de|en)(?:\\.html)?/?|index\\.html)?$")

/**
 * Whether [url] answers on the same scheme, host and port as [serverUrl].
 * A blank or unparseable address is never the server's own.
 */
fun isOwnOrigin(serverUrl: String, url: String?): Boolean {
    if (url.isNullOrBlank()) return false
    val session = httpOrigin(serverUrl) ?: return false
    val link = httpOrigin(url) ?: return false
    return session == link
}

/** The scheme, host and port an address answers on, as one value to compare. */
private fun httpOrigin(url: String): Triple<String, String, Int>? {
    // The port comes back filled in for the scheme, so an explicit default port equals none;
    // non-http(s) addresses give null.
    val parsed = url.trim().toHttpUrlOrNull() ?: return null
    return Triple(parsed.scheme, parsed.host, parsed.port)
}

/**
 * Where a link from the player goes: about: links stay, anything that is not
 * an http(s) address is dropped, other origins and the server's landing page
 * go out, and the rest of the server stays.
 */
fun playerLink(serverUrl: String, target: String): PlayerLink {
    if (target.startsWith("about:", ignoreCase = true)) return PlayerLink.Stay
    val url = target.trim().toHttpUrlOrNull() ?: return PlayerLink.Drop
    if (!isOwnOrigin(serverUrl, target)) return PlayerLink.External
    return if (LANDING_PATH.matches(url.encodedPath)) PlayerLink.External else PlayerLink.Stay
}

/**
 * Classifies a link tapped on the page at [current] against the server at
 * [serverUrl].
 */
fun classifyLink(serverUrl: String, current: String, target: String): WebLink {
    // Checked first, so these links never reach the origin comparison.
    if (target.startsWith("soldaria://device", ignoreCase = true)) return WebLink.Device(target)
    // about: and javascript: links stay in the page.
    if (target.startsWith("about:") || target.startsWith("javascript:", ignoreCase = true)) {
        return WebLink.Stay
    }
    // A target URI cannot parse goes out unchanged instead of throwing.
    val uri = runCatching { URI(target) }.getOrNull() ?: return WebLink.External(target)
    val session = runCatching { URI(serverUrl) }.getOrNull()?.let(::origin)
    // Relative or opaque targets have no origin and go out; an unparseable serverUrl sends every
    // link out.
    if (origin(uri) == null || origin(uri) != session) return WebLink.External(target)

    val path = uri.path?.ifEmpty { "/" } ?: "/"
    if (LOGIN_PATH.matches(path)) return WebLink.SignedOut
    // The language segment is stripped first, so "/de/tour/a%20b" gives tour "a b". The raw path
    // is decoded once, and a "+" in it stays a plus, so "%2B", "%25" and "%2F" keep their sign.
    TOUR_PATH.find(withoutLanguage(uri.rawPath.orEmpty()))?.let { match ->
        return WebLink.Tour(URLDecoder.decode(match.groupValues[1].replace("+", "%2B"), "UTF-8"))
    }

    // Matched on the full path, so "/de/@x" is not a profile; the profile already open stays,
    // compared ignoring case.
    HANDLE_PATH.find(path)?.let { match ->
        val here = runCatching { URI(current).path }.getOrNull().orEmpty()
        return if (here.equals(path, ignoreCase = true)) WebLink.Stay
        else WebLink.Profile(match.groupValues[1])
    }

    // A link to the page already open stays.
    val currentUri = runCatching { URI(current) }.getOrNull()
    // Compared without language segments: "/de/tours" tapped on "/en/tours" stays.
    val ownPath = currentUri?.path.orEmpty().ifEmpty { "/" }
    val sameServer = origin(currentUri ?: uri) == session
    return if (sameServer && withoutLanguage(ownPath) == withoutLanguage(path)) WebLink.Stay
        // The account page opens its own screen, with or without a language segment.
        else if (withoutLanguage(path) == "/account") WebLink.Account
        else WebLink.External(target)
}

/** The screen a soldaria://device link asks for. */
fun deviceTarget(uri: String): DeviceTarget {
    val path = uri.removePrefix("soldaria://device").trimStart('/')
    return when {
        // Everything after the prefix, slashes included, is the id; an empty id is Unknown.
        path.startsWith("servertour/") -> path.removePrefix("servertour/")
            .takeIf { it.isNotEmpty() }?.let(DeviceTarget::ServerTour) ?: DeviceTarget.Unknown
        path.startsWith("tour/") -> path.removePrefix("tour/")
            .takeIf { it.isNotEmpty() }?.let(DeviceTarget::Tour) ?: DeviceTarget.Unknown
        path == "settings" -> DeviceTarget.Settings
        path == "logout" -> DeviceTarget.SignOut
        else -> DeviceTarget.Unknown
    }
}
