/*
 * Builds an edit block that stores the language code, or removes the key on null.
 */
package app.soldaria.upload

import androidx.datastore.preferences.core.MutablePreferences

internal fun Settings.setLanguageEdit(code: String?): suspend MutablePreferences.() -> Unit = {
    if (code == null) remove(keyLanguage) else set(keyLanguage, code)
}
