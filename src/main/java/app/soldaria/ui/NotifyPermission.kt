package app.soldaria.ui

import app.soldaria.SoldariaApp
import app.soldaria.push.SoldariaPush

/** Schaltet die Push-Benachrichtigungen für die App über [SoldariaPush.enable] ein. */
suspend fun notifyPermission(app: SoldariaApp) { SoldariaPush.enable(app) }
