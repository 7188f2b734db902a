/*
 * Signs out in a fixed order: push first, chosen by whether the account still counts as logged in,
 * then the web pages, the web cache and the cookies, and the stored login last.
 */
package app.soldaria.ui

import app.soldaria.SoldariaApp
import app.soldaria.push.SoldariaPush

/**
 * Abmelden (`soldaria://device/logout`, [DeviceTarget.SignOut]): das Gerät am Server für Push
 * abmelden, solange der Token noch gilt, dann Web-Seiten, Web-Cache, Web-Sitzung und Anmeldung
 * löschen. Ohne Token führt [startDestination] zurück zum Eingang. Auf dem Main-Thread (WebViews).
 */
suspend fun signOut(app: SoldariaApp) {
    // A revoked login can no longer reach the server: then only Firebase forgets the device.
    if (app.settings.currentAccount().loggedIn) SoldariaPush.disable(app) else SoldariaPush.forget(app)
    app.webScreens.clear()
    app.webCache.clear()
    clearWebCookies()
    app.settings.clearLogin()
}
