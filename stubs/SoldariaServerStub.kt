/*
 * Stand-in for the Soldaria server: the backend the app reaches at the account's server address
 * (`/api/...` for ApiClient, plain pages for the web views). It binds 127.0.0.1 on a free port,
 * keeps accounts, tokens, tours, media, edits, tracker links and imports, feedback and push
 * devices, the announced app release and the news in memory and answers from that state; errors
 * come as `{"error": "..."}`.
 * Uploads and GPX imports (multipart: a `manifest` part and one part per file) create tours; a
 * medium keeps the id it was sent with, and the tour's time span comes from the manifest's `time`
 * or the GPX's first and last `<time>`; the GPX's `<trkpt>`s give the tour's route, length and climb.
 * Use: `val server = SoldariaServerStub().start()`, point the account at `server.url`, `server.stop()`.
 */
package app.soldaria.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class SoldariaServerStub(private val invitations: Set<String> = setOf("SOLDARIA")) {

    private class Account(val email: String, val password: String, val language: String, var verified: Boolean) {
        val trackers = mutableSetOf<String>()
        val devices = mutableSetOf<String>()
    }

    private class Tour(val id: String, val owner: String, val no: String, var title: String?, var status: String) {
        var description: String? = null
        var language: String? = null
        var visibility = "private"
        var edits = JsonObject(emptyMap())
        var start: Instant? = null
        var end: Instant? = null
        val media = mutableListOf<JsonObject>()
        var track = emptyList<Point>()
        val createdAt = Instant.now().toString()
    }

    private class Point(val lng: Double, val lat: Double, val ele: Double?)

    private class Import(val id: String, val owner: String, val provider: String, val tourId: String) {
        var seen = false
    }

    private class Fail(val status: Int, message: String) : Exception(message)

    private val providers = mapOf("alpha" to "Alpha Tracker", "beta" to "Beta Tracker")
    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, String>()
    private val sessions = mutableMapOf<String, String>()
    private val verifyCodes = mutableMapOf<String, String>()
    private val trackerStates = mutableMapOf<String, Pair<String, String>>()
    private val tickets = mutableMapOf<String, String>()
    private val tours = linkedMapOf<String, Tour>()
    private val imports = mutableListOf<Import>()
    private var counter = 0
    private var server: HttpServer? = null

    /** While set, uploads and imports are answered with this status (a server fault). */
    var uploadStatus: Int? = null

    /** The app release it announces (`/api/app/release`); 0 means none. */
    var appVersionCode = 0L
    var minAppVersionCode = 0L

    /** News entries (`/api/news`, the same in every language), as added. */
    private val news = mutableListOf<JsonObject>()

    @Synchronized
    fun addNews(date: String, title: String, summary: String? = null) {
        news += obj {
            put("date", date)
            put("thumb", "/news/$date.jpg")
            put("title", title)
            put("summary", summary)
        }
    }

    /** Feedback received, oldest first. */
    val feedback = mutableListOf<JsonObject>()

    /** Base address, no trailing slash; only while started. */
    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): SoldariaServerStub = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Seeds a verified account. */
    @Synchronized
    fun addAccount(email: String, password: String) {
        accounts[email] = Account(email, password, "de", true)
    }

    /** The verification link last mailed to [email] (no mail is sent); opening it verifies. */
    @Synchronized
    fun verificationLink(email: String): String? =
        verifyCodes.entries.lastOrNull { it.value == email }?.let { "$url/verify/${it.key}" }

    /** Seeds a tour of [email]; returns its id. */
    @Synchronized
    fun addTour(email: String, title: String?, status: String = "ready"): String =
        newTour(email, title, status).id

    /** Gives tour [id] its recorded time span (a tracker's tour comes with one). */
    @Synchronized
    fun setTimes(id: String, start: Instant, end: Instant) {
        tours[id]!!.apply { this.start = start; this.end = end }
    }

    /** Seeds an unseen, finished import of tour [tourId] by [email]; returns its id. */
    @Synchronized
    fun addImport(email: String, tourId: String, provider: String = "alpha"): String =
        next("i").also { imports += Import(it, email, provider, tourId) }

    /** Push addresses registered for [email]. */
    @Synchronized
    fun devices(email: String): Set<String> = accounts[email]!!.devices.toSet()

    /** File names of the media of tour [id]. */
    @Synchronized
    fun mediaFiles(id: String): List<String> = tours[id]!!.media.map { it["file"]!!.jsonPrimitive.content }

    private fun newTour(email: String, title: String?, status: String): Tour {
        val id = next("t")
        return Tour(id, email, id.drop(1), title, status).also { tours[id] = it }
    }

    private fun next(prefix: String) = prefix + ++counter

    private fun token(account: Account) =
        obj { put("token", UUID.randomUUID().toString().also { tokens[it] = account.email }) }

    private fun obj(content: JsonObjectBuilder.() -> Unit = {}) = buildJsonObject(content)

    private inner class Call(
        val x: HttpExchange, val query: Map<String, String>, val body: JsonObject, val parts: Map<String, String>,
    ) {
        fun text(key: String) = body[key]?.jsonPrimitive?.contentOrNull
        fun need(key: String) = text(key)?.takeIf { it.isNotBlank() } ?: throw Fail(400, "$key missing")
        /** The web view's requests carry the session cookie instead of the token. */
        val account: Account
            get() = (x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
                ?: x.requestHeaders.getFirst("Cookie")?.split(';')?.map { it.trim() }
                    ?.firstOrNull { it.startsWith("soldaria_session=") }?.let { sessions[it.substringAfter('=')] })
                ?.let { accounts[it] } ?: throw Fail(401, "not signed in")
        fun tour(id: String) = tours[id]?.takeIf { it.owner == account.email } ?: throw Fail(404, "no such tour")
        fun provider(id: String) = providers[id] ?: throw Fail(404, "no such provider")
    }

    private fun route(pattern: String, handler: Call.(List<String>) -> JsonObject) = pattern to handler

    /** A new tour of the caller from an upload or import, spanning the first to the last of [times]; each medium's [fileKey] must name a sent part. */
    private fun Call.received(title: String?, fileKey: String, times: List<String>, gpx: String): Tour {
        uploadStatus?.let { throw Fail(it, "server fault") }
        val media = (body["media"] as? JsonArray).orEmpty().map { it.jsonObject }
        if (media.any { it[fileKey]?.jsonPrimitive?.contentOrNull !in parts }) throw Fail(400, "file missing")
        return newTour(account.email, title, "ready").also { t ->
            t.media += media.map { if ("id" in it) it else JsonObject(it + ("id" to JsonPrimitive(next("m")))) }
            t.start = times.firstOrNull()?.let(Instant::parse)
            t.end = times.lastOrNull()?.let(Instant::parse)
            t.track = trackPoints(gpx)
        }
    }

    private fun trackPoints(gpx: String) =
        Regex("<trkpt\\b([^>]*?)(?:/>|>(.*?)</trkpt>)", RegexOption.DOT_MATCHES_ALL).findAll(gpx).map { m ->
            fun attr(name: String) = Regex("\\b$name\\s*=\\s*[\"']([^\"']+)").find(m.groupValues[1])!!.groupValues[1].toDouble()
            Point(attr("lon"), attr("lat"), Regex("<ele>\\s*([^<\\s]+)").find(m.groupValues[2])?.groupValues?.get(1)?.toDoubleOrNull())
        }.toList()

    /** Great-circle length of [track] in km. */
    private fun km(track: List<Point>) = track.zipWithNext { a, b ->
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLng = Math.toRadians(b.lng - a.lng)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLng / 2).pow(2)
        2 * 6371.0088 * asin(sqrt(h))
    }.sum()

    /** Sum of the rises between successive known elevations. */
    private fun gainM(track: List<Point>) =
        track.mapNotNull { it.ele }.zipWithNext { a, b -> (b - a).coerceAtLeast(0.0) }.sum()

    private val routes = listOf(
        route("POST /api/login") {
            val account = accounts[need("email")]?.takeIf { it.password == need("password") }
                ?: throw Fail(401, "wrong email or password")
            token(account)
        },
        route("POST /api/register") {
            val email = need("email")
            if (email in accounts) throw Fail(409, "email already registered")
            if (need("password").length < 8) throw Fail(400, "password too short")
            text("code")?.let { if (it !in invitations) throw Fail(404, "unknown invitation code") }
            val account = Account(email, need("password"), text("language") ?: "de", false)
            accounts[email] = account
            verifyCodes[UUID.randomUUID().toString()] = email
            token(account)
        },
        route("POST /api/invitations/check") {
            if (need("code") !in invitations) throw Fail(404, "unknown invitation code")
            obj()
        },
        route("POST /api/verification/resend") {
            val acc = account
            if (!acc.verified) verifyCodes[UUID.randomUUID().toString()] = acc.email
            obj { put("alreadyVerified", acc.verified) }
        },
        route("GET /api/account") {
            val acc = account
            obj {
                put("email", acc.email)
                put("name", null as String?)
                put("verified", acc.verified)
                put("language", acc.language)
                put("units", null as String?)
                // No files arrive here: each medium counts as 1 MB.
                put("usedBytes", tours.values.filter { it.owner == acc.email }.sumOf { it.media.size } * 1_000_000L)
                put("limitBytes", 1_000_000_000L)
                putJsonObject("profile") {
                    put("displayName", null as String?)
                    put("bio", null as String?)
                    put("avatarUrl", null as String?)
                    put("public", false)
                }
            }
        },
        route("GET /api/tracker/providers") {
            val linked = account.trackers
            obj {
                put("providers", JsonArray(providers.map { (id, name) ->
                    obj {
                        put("id", id)
                        put("name", name)
                        put("available", true)
                        put("connected", id in linked)
                    }
                }))
            }
        },
        route("POST /api/tracker/*/authorize") { (p) ->
            provider(p)
            val state = UUID.randomUUID().toString()
            trackerStates[state] = account.email to p
            obj { put("url", "$url/tracker/$p/authorize?state=$state") }
        },
        route("POST /api/tracker/*/complete") { (p) ->
            val state = need("state")
            if (trackerStates[state] != account.email to p || tickets[state] != need("ticket")) {
                throw Fail(400, "invalid tracker ticket")
            }
            trackerStates.remove(state)
            account.trackers += p
            // The provider's tours come in at once: one imported tour per link.
            val tour = newTour(account.email, provider(p), "ready")
            imports += Import(next("i"), account.email, p, tour.id)
            obj()
        },
        route("GET /api/tracker/imports/pending") {
            val pending = imports.filter { it.owner == account.email && !it.seen }
            if (query["seen"] == "1") pending.forEach { it.seen = true }
            obj {
                put("imports", JsonArray(pending.map {
                    obj {
                        put("id", it.id)
                        put("provider", it.provider)
                        put("status", "done")
                        put("tourId", it.tourId)
                        put("error", null as String?)
                    }
                }))
            }
        },
        route("POST /api/tracker/imports/seen") {
            val ids = (body["ids"] as JsonArray).map { it.jsonPrimitive.content }
            imports.filter { it.owner == account.email && it.id in ids }.forEach { it.seen = true }
            obj()
        },
        route("GET /api/tours") {
            val email = account.email
            obj {
                put("tours", JsonArray(tours.values.filter { it.owner == email }.map { t ->
                    obj {
                        put("id", t.id)
                        put("no", t.no)
                        put("title", t.title)
                        put("status", t.status)
                        putJsonObject("stats") {
                            put("km", t.track.takeIf { it.isNotEmpty() }?.let(::km))
                            put("gainM", t.track.takeIf { it.isNotEmpty() }?.let(::gainM))
                        }
                        put("visibility", t.visibility)
                        put("cover", t.media.firstOrNull()?.let { "/media/${t.id}/${it["id"]!!.jsonPrimitive.content}" })
                        put("coverThumb", null as String?)
                        put("createdAt", t.createdAt)
                        put("countryCode", null as String?)
                        putJsonArray("modes") {}
                    }
                }))
            }
        },
        route("GET /api/tours/*") { (id) ->
            val t = tour(id)
            val captions = t.edits["media"] as? JsonObject
            obj {
                put("description", t.description)
                put("media", JsonArray(t.media.map { m ->
                    val mid = m["id"]!!.jsonPrimitive.content
                    val caption = (captions?.get(mid) as? JsonObject)?.get("caption") ?: m["caption"] ?: JsonPrimitive("")
                    JsonObject(m + mapOf("path" to JsonPrimitive("/media/$id/$mid"), "caption" to caption))
                }))
                putJsonArray("route") { t.track.forEach { p -> add(JsonArray(listOf(JsonPrimitive(p.lng), JsonPrimitive(p.lat)))) } }
                put("start", t.start?.toString())
                put("end", t.end?.toString())
            }
        },
        route("DELETE /api/tours/*") { (id) ->
            tours.remove(tour(id).id)
            obj()
        },
        route("DELETE /api/tours/*/media/*") { (id, mid) ->
            if (!tour(id).media.removeIf { it["id"]?.jsonPrimitive?.content == mid }) throw Fail(404, "no such medium")
            obj()
        },
        route("PATCH /api/tours/*") { (id) ->
            val t = tour(id)
            if ("title" in body) t.title = text("title")
            if ("description" in body) t.description = text("description")
            text("language")?.let { t.language = it }
            obj()
        },
        route("PUT /api/tours/*/visibility") { (id) ->
            val v = need("visibility")
            if (v !in setOf("private", "unlisted", "public")) throw Fail(400, "unknown visibility")
            tour(id).visibility = v
            obj()
        },
        route("GET /api/tours/*/edits") { (id) -> editable(tour(id)).edits },
        route("PUT /api/tours/*/edits") { (id) ->
            editable(tour(id)).edits = body
            obj()
        },
        route("POST /api/tours/*/media") { (id) ->
            val t = tour(id)
            val added = (body["media"] as JsonArray).map { m ->
                val item = m.jsonObject
                val type = item["type"]?.jsonPrimitive?.contentOrNull
                if (type != "photo" && type != "video") throw Fail(400, "unknown media type")
                if (item["file"]?.jsonPrimitive?.contentOrNull.isNullOrBlank()) throw Fail(400, "file missing")
                JsonObject(item + ("id" to JsonPrimitive(next("m"))))
            }
            t.media += added
            obj { put("media", JsonArray(added)) }
        },
        route("POST /api/tours") {
            val gpx = parts[text("trackFile")] ?: throw Fail(400, "track missing")
            val time = body["time"]?.jsonObject
            val t = received(text("title"), "file", listOfNotNull(time?.get("start"), time?.get("end")).map { it.jsonPrimitive.content }, gpx)
            t.description = text("description")
            t.language = text("language")
            obj { put("id", t.id) }
        },
        route("POST /api/imports") {
            val gpx = parts["gpx"]
            if (gpx?.contains("<trkpt") != true) throw Fail(400, "no track points")
            val times = Regex("<time>\\s*([^<\\s]+)").findAll(gpx).map { it.groupValues[1] }.toList()
            obj { put("id", received(text("title") ?: "Import", "filename", times, gpx).id) }
        },
        route("POST /api/feedback") {
            feedback += obj {
                put("from", runCatching { account.email }.getOrNull())
                put("text", need("text"))
                put("kind", need("kind"))
                put("context", body["context"] ?: JsonNull)
            }
            obj()
        },
        route("POST /api/session") {
            val session = UUID.randomUUID().toString()
            sessions[session] = account.email
            x.responseHeaders.add("Set-Cookie", "soldaria_session=$session; Path=/; HttpOnly")
            obj { put("session", session) }
        },
        route("POST /api/push/devices") {
            account.devices += need("fid")
            obj()
        },
        route("DELETE /api/push/devices/*") { (fid) ->
            if (!account.devices.remove(fid)) throw Fail(404, "no such device")
            obj()
        },
        route("GET /api/app/release") {
            obj {
                put("versionCode", appVersionCode)
                put("minVersionCode", minAppVersionCode)
            }
        },
        route("GET /api/news") { obj { put("news", JsonArray(news)) } },
        route("GET /api/zone") {
            val lat = query["lat"]?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
            val lng = query["lng"]?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
            if (lat == null || lng == null) throw Fail(400, "lat/lng invalid")
            // Nautical zone by longitude (Etc/GMT signs run the other way).
            val hours = (lng / 15).roundToInt()
            obj { put("zone", if (hours == 0) "UTC" else "Etc/GMT" + (if (hours > 0) "-$hours" else "+${-hours}")) }
        },
    )

    private fun editable(tour: Tour) = tour.also { if (it.status == "processing") throw Fail(409, "tour is processing") }

    /** Web pages: verification links and tracker consent do their work (consent redirects to the app); every page is a plain one. */
    private fun page(call: Call, path: String): String {
        val parts = path.trim('/').split('/')
        if (parts.size == 2 && parts[0] == "verify") accounts[verifyCodes.remove(parts[1])]?.verified = true
        val state = call.query["state"]
        if (parts.size == 3 && parts[0] == "tracker" && state in trackerStates) {
            tickets[state!!] = UUID.randomUUID().toString()
            // Consent given at once: back to the app's return link, which redeems the ticket.
            call.x.responseHeaders.add("Location", "soldaria://tracker?provider=${parts[1]}&state=$state&ticket=${tickets[state]}")
        }
        val who = call.x.requestHeaders.getFirst("Cookie")?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("soldaria_session=") }?.let { sessions[it.substringAfter('=')] }
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>Soldaria</title></head><body>" +
            "<h1>Soldaria</h1><p>${call.x.requestURI.rawPath}</p>" +
            (who?.let { "<p>$it</p>" } ?: "") +
            (state?.let { tickets[it] }?.let { "<p id=\"ticket\">$it</p>" } ?: "") + "</body></html>"
    }

    /** The parts of a multipart/form-data body by name, read as ISO-8859-1 so each byte stays one char. */
    private fun multipart(body: String, boundary: String): Map<String, String> =
        body.split("--$boundary").mapNotNull { part ->
            val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1)
            name?.let { it to part.substringAfter("\r\n\r\n").removeSuffix("\r\n") }
        }.toMap()

    private fun handle(x: HttpExchange) {
        var type = "application/json"
        val (status, answer) = try {
            synchronized(this) {
                val path = x.requestURI.path
                val query = x.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val bytes = x.requestBody.readBytes()
                val boundary = x.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
                val form = if (boundary.isNullOrEmpty()) emptyMap() else multipart(String(bytes, Charsets.ISO_8859_1), boundary)
                val text = if (form.isEmpty()) bytes.decodeToString()
                    else form["manifest"].orEmpty().toByteArray(Charsets.ISO_8859_1).decodeToString()
                val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
                val call = Call(x, query, body, form)
                if (!path.startsWith("/api/")) {
                    type = "text/html"
                    val html = page(call, path)
                    return@synchronized (if (x.responseHeaders.containsKey("Location")) 302 else 200) to html
                }
                val parts = path.trim('/').split('/')
                for ((pattern, handler) in routes) {
                    val (method, p) = pattern.split(' ')
                    val want = p.trim('/').split('/')
                    if (method != x.requestMethod || want.size != parts.size) continue
                    if (want.indices.any { want[it] != "*" && want[it] != parts[it] }) continue
                    return@synchronized 200 to call.handler(parts.filterIndexed { i, _ -> want[i] == "*" }).toString()
                }
                throw Fail(404, "no such endpoint: ${x.requestMethod} $path")
            }
        } catch (e: Exception) {
            (if (e is Fail) e.status else 400) to obj { put("error", e.message) }.toString()
        }
        val bytes = answer.toByteArray()
        x.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }
}
