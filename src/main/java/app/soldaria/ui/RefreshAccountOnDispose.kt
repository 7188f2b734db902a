package app.soldaria.ui

import android.app.Activity
import android.os.Build
import androidx.compose.runtime.DisposableEffectResult
import app.soldaria.SoldariaApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * On dispose, fetches the account state and stores a changed language or units in the settings.
 * On a language change it also syncs the system locale on the main thread and, below API 33,
 * recreates the activity.
 */
internal class RefreshAccountOnDispose(
    private val app: SoldariaApp,
    private val activity: Activity?,
) : DisposableEffectResult {
        override fun dispose() {
            // appScope, not the composition's scope, so the work outlives the disposed screen.
            app.appScope.launch {
                // A failed or null fetch ends quietly and leaves the settings unchanged.
                val account = runCatching { app.apiClient.accountState() }.getOrNull() ?: return@launch
                // Compared once, before setLanguage, and reused for the locale sync below.
                val languageChanged = account.language != app.settings.lastAccount.language
                if (languageChanged) app.settings.setLanguage(account.language)
                if (account.units != app.settings.lastAccount.units) app.settings.setUnits(account.units)
                if (languageChanged) {
                    // Locale sync and recreate touch the UI, so they run on the main thread.
                    withContext(Dispatchers.Main) {
                        syncSystemLocale(app, account.language)
                        // Below API 33 the activity is recreated as well.
                        if (Build.VERSION.SDK_INT < 33) activity?.recreate()
                    }
                }
            }
        }
    }
