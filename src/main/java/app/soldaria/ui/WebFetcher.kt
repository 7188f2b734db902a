package app.soldaria.ui

import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

// Beantwortet GET-Anfragen des WebViews an den eigenen Server: lokal, aus dem Netz oder aus dem `WebCache`.
class WebFetcher(
    private val serverUrl: String,
    private val cache: WebCache,
    // Lokale Antworten, die vor jedem Netzabruf gefragt werden. Standard: keine.
    private val local: (String) -> WebResourceResponse? = { null },
    // Touren, die nur auf dem Gerät liegen und in die Tour-Liste gemischt werden.
    private val deviceTours: () -> List<JsonObject> = { emptyList() },
) {

    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        // Weiterleitungen folgen wir selbst, damit nur eigene Ziele erreicht werden
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    // Mit vorhandenem Cache-Eintrag gelten kürzere Zeitlimits.
    private val httpImpatient = http.newBuilder()
        .connectTimeout(fetchBudget(true).connect, TimeUnit.SECONDS)
        .readTimeout(fetchBudget(true).read, TimeUnit.SECONDS)
        .build()

    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        // Anything other than GET is left to the WebView.
        if (!request.method.equals("GET", ignoreCase = true)) return null

        val url = request.url.toString()

        // Nur Anfragen an den eigenen Server
        if (!isOwnOrigin(serverUrl, url)) return null

        local(url)?.let { return it }

        // Unveränderliche Assets direkt aus dem Cache
        if (isImmutableAsset(request.url.path.orEmpty())) {
            cache.get(url)?.let {
                // If the cached body cannot be read, this falls through to the normal network
                // path.
                runCatching { return cachedResponse(it, it.body.inputStream()) }
            }
        }

        // The query is cut off first, so "/api/tours?lang=en" also counts as the tour list.
        val listWanted = url.substringBefore('?').endsWith("/api/tours")
        val cached = cache.get(url)
        // With a cache entry at hand, the short limits apply: 2 s to connect and 4 s to read,
        // instead of 8 s and 15 s.
        val fresh = runCatching { fetch(url, request.requestHeaders, cached != null) }

        // Weiterleitung auf fremde Herkunft: dem WebView überlassen
        if (fresh.exceptionOrNull() is LeavesOrigin) return null

        fresh.exceptionOrNull()?.let { err ->
            if (request.isForMainFrame) workbenchHint(serverUrl)?.let { hint ->
                Log.w(TAG, "$url (${err.javaClass.simpleName}) — $hint")
            }
        }

        // Only 2xx bodies are cached, and only with the security headers from CACHED_HEADERS.
        // Device tours are merged after caching, so the cache keeps the server list alone.
        fresh.getOrNull()?.takeIf { it.code in 200..299 }?.let { got ->
            cache.put(
                url, got.bytes, got.mimeType, got.encoding,
                got.headers.filterKeys { it.lowercase() in CACHED_HEADERS },
            )
            val body = if (listWanted) {
                mergeDeviceTours(String(got.bytes), deviceTours()).toByteArray()
            } else got.bytes
            return got.response(body)
        }

        // WebResourceResponse rejects codes outside 100..599 and codes in 300..399. Such responses
        // go back as null. A 3xx reaching this line is not a redirect OkHttp follows, such as 304.
        fresh.getOrNull()?.let { got ->
            val code = got.code
            // Weiterleitungen und ungültige Statuscodes nicht selbst beantworten
            return if (code in 100..599 && code !in 300..399) got.response() else null
        }

        // Netz nicht erreichbar und nichts im Cache: höchstens die Gerätetouren liefern
        if (cached == null) {
            // Offline, only the tour list can be answered, from the device tours.
            val own = if (listWanted) deviceTours() else emptyList()
            if (own.isEmpty()) return null
            return WebResourceResponse(
                "application/json", "utf-8", 200, "OK", FALLBACK_HEADERS,
                deviceOnlyResponse(own).toByteArray().inputStream(),
            )
        }
        // If reading the cache fails, null hands the request back to the WebView.
        return runCatching {
            if (listWanted) {
                val merged = mergeDeviceTours(cached.body.readText(), deviceTours())
                cachedResponse(cached, merged.byteInputStream())
            } else {
                cachedResponse(cached, cached.body.inputStream())
            }
        }.getOrNull()
    }

    // Ruft [url] ab und folgt höchstens MAX_REDIRECTS Weiterleitungen, solange sie auf [serverUrl] bleiben.
    private fun fetch(
        url: String,
        headers: Map<String, String> = emptyMap(),
        hasCached: Boolean = false,
    ): Fetched {
        val client = if (hasCached) httpImpatient else http
        var target = url
        // One first request plus at most MAX_REDIRECTS hops, so 11 requests in all. If every one
        // is a redirect, the loop ends and LeavesOrigin is thrown.
        repeat(MAX_REDIRECTS + 1) {
            val builder = Request.Builder().url(target).get()
            // Cookies aus dem WebView-Cookie-Store mitsenden
            val cookie = CookieManager.getInstance().getCookie(target)
            if (cookie != null) builder.header("Cookie", cookie)
            // Of the WebView's request headers, only Accept-Language is passed on.
            headers.entries.firstOrNull { it.key.equals("accept-language", true) }?.let {
                builder.header("Accept-Language", it.value)
            }
            val outcome = client.newCall(builder.build()).execute().use { response ->
                if (response.isRedirect) {
                    // The Location is resolved against the current hop, not the first URL. A
                    // target outside the server makes intercept return null, so the WebView loads
                    // it itself.
                    target = ownRedirect(serverUrl, target, response.header("Location"))
                        ?: throw LeavesOrigin()
                    // null means the loop goes on. `use` closes this response before the next
                    // request.
                    null
                } else {
                    read(response)
                }
            }
            if (outcome != null) return outcome
        }
        throw LeavesOrigin()
    }

    private fun read(antwort: Response): Fetched {
        // A response without a body gives an empty array, not null.
        val body = antwort.body?.bytes() ?: ByteArray(0)
        val type = antwort.body?.contentType()
        // The charset parameter is left out here and kept separately as the encoding.
        val mime = type?.let { "${it.type}/${it.subtype}" } ?: "application/octet-stream"
        return Fetched(
            bytes = body,
            mimeType = mime,
            encoding = type?.charset()?.name(),
            code = antwort.code,
            reason = reasonPhrase(antwort.code, antwort.message),
            headers = passedHeaders(antwort.headers),
        )
    }

}

const val MAX_REDIRECTS = 10
private const val TAG = "WebFetcher"

// Pfade unter /_astro/ ändern ihren Inhalt nie.
fun isImmutableAsset(path: String): Boolean = path.startsWith("/_astro/")

// Zeitlimits (connect, read) in Sekunden.
fun fetchBudget(hasCached: Boolean): FetchBudget =
    if (hasCached) FetchBudget(2, 4) else FetchBudget(8, 15)

// Läuft der Server lokal (Rechner oder Emulator)?
fun isWorkbenchServer(serverUrl: String): Boolean =
    listOf("://localhost", "://127.0.0.1", "://10.0.2.2").any { serverUrl.contains(it) }

// Hinweis für das Log, wenn ein lokaler Server nicht erreichbar ist.
fun workbenchHint(serverUrl: String): String? {
    if (!isWorkbenchServer(serverUrl)) return null
    val port = serverUrl.substringAfterLast(':', "").takeWhile(Char::isDigit)
    val tcp = if (port.isEmpty()) "tcp:<port>" else "tcp:$port"
    return "adb reverse $tcp $tcp ? (npm run geraet)"
}

// Ziel einer Weiterleitung, sofern es auf dem eigenen Server liegt, sonst null.
fun ownRedirect(serverUrl: String, from: String, location: String?): String? {
    if (location.isNullOrBlank()) return null
    val base = from.toHttpUrlOrNull() ?: return null
    val next = base.resolve(location.trim())?.toString() ?: return null
    return next.takeIf { isOwnOrigin(serverUrl, it) }
}

private fun cachedResponse(entry: CachedResponse, data: InputStream): WebResourceResponse {
    // Entries stored without headers still get the fallback security headers.
    val headers = entry.headers.ifEmpty { FALLBACK_HEADERS }
    return WebResourceResponse(entry.mimeType, entry.encoding, 200, "OK", headers, data)
}

// Sicherheits-Kopfzeilen, die mit im Cache abgelegt werden.
val CACHED_HEADERS = setOf(
    "content-security-policy", "content-security-policy-report-only",
    "permissions-policy", "referrer-policy", "x-content-type-options",
    "x-frame-options", "cross-origin-opener-policy",
    "cross-origin-embedder-policy", "cross-origin-resource-policy",
)

// Kopfzeilen für Antworten ohne eigene Kopfzeilen.
val FALLBACK_HEADERS: Map<String, String> = mapOf(
    "Content-Security-Policy" to "frame-ancestors 'self'; object-src 'none'; base-uri 'self'",
    "Permissions-Policy" to "camera=(), microphone=(), geolocation=(), payment=(), usb=()",
)

// Kopfzeilen, die nicht an den WebView weitergereicht werden.
private val DROPPED_HEADERS = setOf(
    "content-type", "content-length",
    "content-encoding", "transfer-encoding",
    "set-cookie", "set-cookie2",
    "connection", "keep-alive", "proxy-connection", "proxy-authenticate",
    "proxy-authorization", "te", "trailer", "upgrade",
)

// Mehrfache Kopfzeilen werden mit ", " zusammengefügt.
fun passedHeaders(headers: Headers): Map<String, String> =
    headers.names()
        .filterNot { it.lowercase() in DROPPED_HEADERS }
        .associateWith { headers.values(it).joinToString(", ") }

// Statustext der Antwort; fehlt er, ein Standardtext zum Code.
fun reasonPhrase(code: Int, message: String): String =
    message.trim().ifEmpty {
        // Used when the status line carries no text, as in HTTP/2 responses.
        when (code) {
            200 -> "OK"
            204 -> "No Content"
            401 -> "Unauthorized"
            403 -> "Forbidden"
            404 -> "Not Found"
            in 500..599 -> "Server Error"
            else -> "Status"
        }
    }
