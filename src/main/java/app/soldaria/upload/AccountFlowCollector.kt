/*
 * Builds an Account from one preferences snapshot, caches it on settings, then forwards it
 * downstream.
 */
package app.soldaria.upload

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class AccountFlowCollector(
    private val collector: FlowCollector<Account>,
    private val settings: Settings,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Unset flags read as false and unset text as null; the server value, or a fixed default
        // when unset, loses all trailing slashes, so "host//" becomes "host".
        val acc = Account(
            serverUrl = (value[settings.keyServer] ?: "https://uploads.example")
                .trimEnd('/'),
            apiToken = value[settings.keyToken],
            email = value[settings.keyEmail],
            autoPhotos = value[settings.keyAutoPhotos] ?: false,
            language = value[settings.keyLanguage],
            units = value[settings.keyUnits],
            tokenRevoked = value[settings.keyTokenRevoked] ?: false,
            onboardingDone = value[settings.keyOnboardingDone] ?: false,
            webSessionToken = value[settings.keyWebSessionToken],
        )
        // Cache for synchronous reads.
        settings.lastAccount = acc
        // Emitted after the cache write, so downstream code reacting to this value finds
        // lastAccount already set.
        collector.emit(acc)
    }
}
