/*
 * Builds an edit block saving the web session token; null removes the key, so later Account reads
 * give null.
 */
package app.soldaria.upload

import androidx.datastore.preferences.core.MutablePreferences

internal fun Settings.setWebSessionTokenEdit(webSessionToken: String?): suspend MutablePreferences.() -> Unit = {
    if (webSessionToken == null) remove(keyWebSessionToken) else set(keyWebSessionToken, webSessionToken)
}
