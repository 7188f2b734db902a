/*
 * Builds an edit block that stores the units code or, for null, removes it.
 */
package app.soldaria.upload

import androidx.datastore.preferences.core.MutablePreferences

internal fun Settings.setUnitsEdit(code: String?): suspend MutablePreferences.() -> Unit = {
    if (code == null) remove(keyUnits) else set(keyUnits, code)
}
