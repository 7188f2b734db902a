package app.soldaria.ui

import app.soldaria.SoldariaApp
import app.soldaria.push.SoldariaPush

/**
 * Abmelden (`soldaria://device/logout`, [DeviceTarget.SignOut]): das Gerät am Server für Push
 * abmelden, solange der Token noch gilt, dann Web-Sitzung und Anmeldung löschen. Ohne Token
 * führt [startDestination] zurück zum Eingang.
 */
suspend fun signOut(app: SoldariaApp) {
    // A revoked login can no longer reach the server: then only Firebase forgets the device.
    if (app.settings.currentAccount().loggedIn) SoldariaPush.disable(app) else SoldariaPush.forget(app)
    clearWebCookies()
    app.settings.clearLogin()
}
