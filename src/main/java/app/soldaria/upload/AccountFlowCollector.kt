package app.soldaria.upload

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class AccountFlowCollector(
    private val collector: FlowCollector<Account>,
    private val settings: Settings,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val prefs = value
        // Missing flags read as false; trimEnd strips every trailing slash, so "host//" becomes
        // "host".
        val acc = Account(
            serverUrl = (prefs[settings.keyServer] ?: "https://uploads.example")
                .trimEnd('/'),
            apiToken = prefs[settings.keyToken],
            email = prefs[settings.keyEmail],
            autoPhotos = prefs[settings.keyAutoPhotos] ?: false,
            language = prefs[settings.keyLanguage],
            units = prefs[settings.keyUnits],
            tokenRevoked = prefs[settings.keyTokenRevoked] ?: false,
            onboardingDone = prefs[settings.keyOnboardingDone] ?: false,
            webSessionToken = prefs[settings.keyWebSessionToken],
        )
        // Cache for synchronous reads.
        settings.lastAccount = acc
        // Runs after lastAccount is set, so a collector reading it synchronously sees this
        // snapshot.
        collector.emit(acc)
    }
}
