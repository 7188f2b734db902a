package app.soldaria.ui

import android.webkit.CookieManager
import app.soldaria.SoldariaApp
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Höchstens so viele erzwungene Web-Sitzungen pro Seitenladung. */
const val FORCED_WEB_SESSIONS_PER_LOAD = 1

/** Session-Cookie-Lebensdauer in Sekunden (6 Tage). */
const val WEB_SESSION_COOKIE_MAX_AGE_S = 518400

/**
 * Serializes preparation. A second caller then finds the cookie and stored token already set, and
 * returns false instead of clearing and redeeming again.
 */
private val webSessionLock = Mutex()

/**
 * Liegt ein `soldaria_session`-Cookie des Servers in der WebView?
 */
fun hasSessionCookie(serverUrl: String): Boolean =
    CookieManager.getInstance().getCookie("$serverUrl/")?.contains("soldaria_session=") == true

/**
 * Eine neue Web-Sitzung ist nötig, wenn sie erzwungen wird, kein Cookie
 * vorliegt, kein Token vorhanden ist oder sich der Token von dem beim
 * letzten Einlösen gemerkten unterscheidet.
 */
fun needsFreshWebSession(
    hasCookie: Boolean,
    token: String?,
    sessionToken: String?,
    forced: Boolean = false,
): Boolean =
    forced || !hasCookie || token == null || token != sessionToken

/** Baut den manuellen Set-Cookie-Eintrag für die WebView. */
fun sessionCookie(serverUrl: String, session: String): String =
    "soldaria_session=$session; Path=/; Max-Age=$WEB_SESSION_COOKIE_MAX_AGE_S" +
        (if (serverUrl.startsWith("https://", ignoreCase = true)) "; Secure" else "") +
        "; SameSite=Lax; HttpOnly"

fun mayForceWebSession(attemptsThisLoad: Int): Boolean =
    attemptsThisLoad < FORCED_WEB_SESSIONS_PER_LOAD

/** Alle Cookies der WebView entfernen. */
fun clearWebCookies() {
    val cookies = CookieManager.getInstance()
    cookies.removeAllCookies(null)
    cookies.flush()
}

/**
 * Stellt die Web-Sitzung des aktuellen Profils sicher: löst bei fehlendem
 * Cookie, verändertem Bearer-Token oder [forced] eine neue Sitzung ein und
 * setzt das Cookie in der WebView. Liefert true nur, wenn ein neues Cookie
 * gesetzt wurde.
 */
suspend fun prepareWebSession(app: SoldariaApp, forced: Boolean = false): Boolean =
    webSessionLock.withLock {
        val settings = app.settings
        val current = settings.currentAccount()
        val serverUrl = current.serverUrl
        val hasCookie = hasSessionCookie(serverUrl)
        if (!needsFreshWebSession(
                hasCookie = hasCookie,
                token = current.apiToken,
                sessionToken = current.webSessionToken,
                forced = forced,
            )
        ) {
            return@withLock false
        }
        // Alte Cookies erst räumen.
        clearWebCookies()
        // The stored token is dropped before redeeming. If redemption fails, token != sessionToken
        // holds and the next call tries again.
        settings.setWebSessionToken(null)
        // Nicht angemeldet? Dann gibt es nichts einzulösen.
        val apiToken = current.apiToken ?: return@withLock false
        // Any failure returns false, even though the old cookies were already removed.
        val session = runCatching { app.apiClient.sessionForPlayer() }
            .getOrNull() ?: return@withLock false
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        // Same URL with trailing slash as hasSessionCookie uses. For https the cookie ends with
        // "Max-Age=518400; Secure; SameSite=Lax; HttpOnly".
        cookies.setCookie(serverUrl + "/", sessionCookie(serverUrl, session))
        cookies.flush()
        // Remembering the redeemed token makes a later token change force a new session.
        settings.setWebSessionToken(apiToken)
        true
    }
