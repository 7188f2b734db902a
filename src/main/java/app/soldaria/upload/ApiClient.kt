/*
 * Talks to the account's server over OkHttp. autorisiert builds a request from the current
 * account's server URL and bearer token, and holen, senden, oeffentlich and mehrteilig shape GET,
 * JSON-body, tokenless and multipart calls. Every call ends in ausfuehren, which blocks on the IO
 * dispatcher and returns the parsed JSON object. The public methods pick fields out of that object
 * with text, flag and liste, and use !! on the fields they require. The release call also
 * publishes two read-only StateFlows.
 */
package app.soldaria.upload

import java.io.File
import java.util.concurrent.TimeUnit

import app.soldaria.update.NewsEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client des Soldaria-Servers unter der Server-Adresse des Kontos. Eine Antwort ausserhalb 2xx
 * wirft [ApiError] (ein 401 mit Token verwirft den gespeicherten Token, siehe [isRevocation]);
 * ein unerreichbarer Server wirft IOException (offline).
 */
class ApiClient(private val settings: Settings) {

    internal val jsonTyp = "application/json".toMediaType()
    private val http = OkHttpClient()
    /**
     * A derived client that shares the base client's setup but limits each whole call to
     * ZONE_TIMEOUT_MS.
     */
    internal val zoneHttp = http.newBuilder()
        .callTimeout(ZONE_TIMEOUT_MS, TimeUnit.MILLISECONDS).build()

    /** Anfrage an den Server des Kontos, mit dessen Token. */
    internal suspend fun autorisiert(pfad: String): Request.Builder {
        // The account snapshot is taken when the request is built. setServer strips trailing
        // slashes, so appending a path that starts with "/" yields a single slash.
        val konto = settings.currentAccount()
        return Request.Builder().url(konto.serverUrl + pfad)
            .header("Authorization", "Bearer ${konto.apiToken}")
    }

    /** Fuehrt [anfrage] aus und liefert den JSON-Koerper (leer: `{}`). */
    internal suspend fun ausfuehren(anfrage: Request, client: OkHttpClient = http): JsonObject =
        withContext(Dispatchers.IO) {
            // execute blocks, hence the IO dispatcher; use closes the response even when ApiError
            // is thrown.
            client.newCall(anfrage).execute().use { antwort ->
                val text = antwort.body!!.string()
                if (!antwort.isSuccessful) {
                    // The token is read back from the request's own header, so a 401 revokes
                    // exactly the token that was sent. Tokenless calls from oeffentlich never
                    // revoke anything.
                    val token = anfrage.header("Authorization")?.removePrefix("Bearer ")
                    if (antwort.code == 401 && token != null) settings.revokeToken(token, signingOut = false)
                    // The message is the JSON "error" field if the body parses and has one,
                    // otherwise the raw body, otherwise the HTTP reason phrase when the body is
                    // blank.
                    val fehler = runCatching { Json.parseToJsonElement(text).jsonObject.text("error") }
                    throw ApiError(antwort.code, fehler.getOrNull() ?: text.ifBlank { antwort.message })
                }
                // An empty success body becomes {}, so callers can always look up keys. A body
                // that is not a JSON object throws from jsonObject.
                if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            }
        }

    /**
     * Serialises the built object as a JSON request body; with senden's default empty lambda the
     * body is {}.
     */
    private fun koerper(inhalt: JsonObjectBuilder.() -> Unit) =
        buildJsonObject(inhalt).toString().toRequestBody(jsonTyp)

    private suspend fun holen(pfad: String) = ausfuehren(autorisiert(pfad).get().build())

    private suspend fun senden(pfad: String, methode: String = "POST", inhalt: JsonObjectBuilder.() -> Unit = {}) =
        ausfuehren(autorisiert(pfad).method(methode, koerper(inhalt)).build())

    /** Ohne Token an den ausdruecklich genannten [server] (Anmeldung, Registrierung). */
    private suspend fun oeffentlich(server: String, pfad: String, inhalt: JsonObjectBuilder.() -> Unit) =
        ausfuehren(Request.Builder().url(server + pfad).post(koerper(inhalt)).build())

    /**
     * Returns the token field; a 2xx response without it throws a NullPointerException.
     */
    suspend fun login(server: String, email: String, password: String, device: String): String =
        oeffentlich(server, "/api/login") {
            put("email", email)
            put("password", password)
            put("device", device)
        }.text("token")!!

    suspend fun register(
        server: String, email: String, password: String, code: String?, language: String, device: String,
    ): String = oeffentlich(server, "/api/register") {
        put("email", email)
        put("password", password)
        // put with a null String writes JSON null, so the key is sent even without a code.
        put("code", code)
        put("language", language)
        put("device", device)
    }.text("token")!!

    /** Wirft [ApiError], wenn der Einladungscode nicht gilt. */
    suspend fun checkInvitation(server: String, code: String) {
        oeffentlich(server, "/api/invitations/check") { put("code", code) }
    }

    /** Liefert true, wenn das Konto schon bestaetigt ist (dann geht keine Mail mehr raus). */
    suspend fun resendVerification(): Boolean =
        senden("/api/verification/resend").flag("alreadyVerified")

    suspend fun accountState(): AccountState {
        // The byte counts are read as primitive content and then parsed, so JSON numbers and
        // numeric strings both work.
        val a = holen("/api/account")
        // profile is required; a response without it throws a NullPointerException before anything
        // is built.
        val p = a["profile"]!!.jsonObject
        return AccountState(
            email = a.text("email")!!,
            name = a.text("name"),
            verified = a.flag("verified"),
            language = a.text("language"),
            units = a.text("units"),
            usedBytes = a.text("usedBytes")!!.toLong(),
            limitBytes = a.text("limitBytes")!!.toLong(),
            profile = ProfileState(p.text("displayName"), p.text("bio"), p.text("avatarUrl"), p.flag("public")),
        )
    }

    suspend fun trackerProviders(): List<TrackerProvider> =
        holen("/api/tracker/providers").liste("providers").map {
            TrackerProvider(it.text("id")!!, it.text("name")!!, it.flag("available"), it.flag("connected"))
        }

    suspend fun trackerAuthorizationUrl(provider: String): String =
        senden("/api/tracker/$provider/authorize").text("url")!!

    /** Loest das Ticket aus dem Ruecksprung des Anbieters ein. */
    suspend fun trackerComplete(provider: String, state: String, ticket: String) {
        senden("/api/tracker/$provider/complete") {
            put("state", state)
            put("ticket", ticket)
        }
    }

    suspend fun trackerImportsSeen(ids: List<String>) {
        senden("/api/tracker/imports/seen") { put("ids", JsonArray(ids.map { JsonPrimitive(it) })) }
    }

    suspend fun tourList(): List<ServerTour> = holen("/api/tours").liste("tours").map {
        // stats is optional; without it km and gainM stay null.
        val stats = it["stats"]?.jsonObject
        ServerTour(
            id = it.text("id")!!,
            no = it.text("no")!!,
            title = it.text("title"),
            status = it.text("status")!!,
            km = stats?.text("km")?.toDouble(),
            gainM = stats?.text("gainM")?.toDouble(),
            visibility = it.text("visibility")!!,
            cover = it.text("cover"),
            coverThumb = it.text("coverThumb"),
            createdAt = it.text("createdAt")!!,
            countryCode = it.text("countryCode"),
            modes = (it["modes"] as? JsonArray)?.map { m -> m.jsonPrimitive.content }.orEmpty(),
        )
    }

    /** [visibility]: `private`, `unlisted` oder `public`. */
    suspend fun setVisibility(serverId: String, visibility: String) {
        senden("/api/tours/$serverId/visibility", "PUT") { put("visibility", visibility) }
    }

    suspend fun patchTour(serverId: String, title: String?, description: String?, language: String?) {
        senden("/api/tours/$serverId", "PATCH") {
            put("title", title)
            put("description", description)
            put("language", language)
        }
    }

    /** Das Bearbeitungs-Overlay der Tour; 409, solange der Server sie noch verarbeitet. */
    suspend fun loadEdits(serverId: String): JsonObject = holen("/api/tours/$serverId/edits")

    suspend fun saveEdits(serverId: String, overlay: JsonObject) {
        // The overlay is already a JsonObject, so it is sent as the complete PUT body without
        // going through koerper.
        ausfuehren(autorisiert("/api/tours/$serverId/edits").put(overlay.toString().toRequestBody(jsonTyp)).build())
    }

    suspend fun sendFeedback(text: String, kind: String, context: Map<String, String>?) {
        senden("/api/feedback") {
            put("text", text)
            put("kind", kind)
            // A null context leaves the key out entirely, unlike put with null; otherwise every
            // value is sent as a JSON string.
            context?.let { put("context", JsonObject(it.mapValues { (_, v) -> JsonPrimitive(v) })) }
        }
    }

    /** Wert des `soldaria_session`-Cookies fuer Player und Medien. */
    suspend fun sessionForPlayer(): String = senden("/api/session").text("session")!!

    /** Liefert true, wenn der Server die Push-Adresse angenommen hat. */
    suspend fun registerPushDevice(fid: String): Boolean {
        senden("/api/push/devices") { put("fid", fid) }
        return true
    }

    suspend fun unregisterPushDevice(fid: String) {
        // Because it goes through senden, this DELETE still carries a {} JSON body.
        senden("/api/push/devices/$fid", "DELETE")
    }

    /** Laedt eine fertige Tour hoch: das Manifest und je Datei ein Teil unter ihrem Namen; liefert die Server-ID. */
    suspend fun upload(manifest: UploadManifest, files: Map<String, RequestBody>): String =
        mehrteilig("/api/tours", Json { encodeDefaults = true }.encodeToString(manifest), files)

    /** Legt aus einer GPX-Datei samt Medien eine Server-Tour an; liefert ihre ID. */
    suspend fun importGpx(gpx: String, title: String?, media: List<Pair<ImportMedium, File>>): String =
        mehrteilig(
            "/api/imports",
            buildJsonObject {
                // The media metadata goes into the manifest as a serialised list, and each file
                // follows as its own part named by its filename, next to the "gpx" part.
                put("title", title)
                put("media", Json.encodeToJsonElement(media.map { it.first }))
            }.toString(),
            mapOf("gpx" to gpx.toRequestBody()) +
                media.associate { (m, datei) -> m.filename to UploadBody(datei.length()) { datei.inputStream() } },
        )

    /** POST als multipart/form-data: der Teil `manifest` und die Dateien; die Antwort nennt `id`. */
    private suspend fun mehrteilig(pfad: String, manifest: String, teile: Map<String, RequestBody>): String {
        // Each map key is used as both the form field name and the filename of its part; the
        // response must contain "id".
        val koerper = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("manifest", manifest)
        teile.forEach { (name, teil) -> koerper.addFormDataPart(name, name, teil) }
        return ausfuehren(autorisiert(pfad).post(koerper.build()).build()).text("id")!!
    }

    private val _minAppVersionCode = MutableStateFlow(0L)

    /** Mindestversion laut Server (darunter wird sofort aktualisiert); 0, solange unbekannt. */
    val minAppVersionCode: StateFlow<Long> = _minAppVersionCode

    private val _latestApp = MutableStateFlow<AppRelease?>(null)

    /** Neueste veroeffentlichte App-Version; null, solange unbekannt. */
    val latestApp: StateFlow<AppRelease?> = _latestApp

    /** Holt den Release-Stand der App in [latestApp] und [minAppVersionCode]. */
    suspend fun refreshAppRelease() {
        // minVersionCode is published before versionCode is read, so a response that lacks only
        // versionCode updates the minimum and then throws.
        val r = holen("/api/app/release")
        _minAppVersionCode.value = r.text("minVersionCode")!!.toLong()
        _latestApp.value = AppRelease(r.text("versionCode")!!.toLong())
    }

    /** Neuigkeiten in [language] (ISO-Datum, Bildpfad unter der Server-Adresse, Titel, Text). */
    suspend fun fetchNews(language: String): List<NewsEntry> =
        holen("/api/news?lang=$language").liste("news").map {
            // date, thumb and title are required; summary may be absent or null.
            NewsEntry(it.text("date")!!, it.text("thumb")!!, it.text("title")!!, it.text("summary"))
        }
}

/**
 * Returns null for a missing key or JSON null; a nested object or array throws from jsonPrimitive.
 */
private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull

/**
 * Only content equal to "true", ignoring case, gives true; a missing key gives false.
 */
private fun JsonObject.flag(key: String) = text(key).toBoolean()

/**
 * The key must hold an array of objects; a missing key or any other type throws.
 */
private fun JsonObject.liste(key: String) = (this[key] as JsonArray).map { it.jsonObject }

/** Zeitlimit der Zonen-Abfrage in Millisekunden. */
internal const val ZONE_TIMEOUT_MS = 5_000L

/**
 * Token-Widerruf-Entscheidung: verworfen wird NUR, wenn wir nicht selber
 * gerade abmelden UND der Store noch denselben Token haelt – ein 401 eines aelteren
 * Laufs darf den schon erneuerten Verband NICHT loeschen.
 */
internal fun isRevocation(
    revokedToken: String,
    storedToken: String?,
    signingOut: Boolean,
): Boolean = !signingOut && storedToken == revokedToken
