/*
 * Builds each screen's ViewModel from the shared objects held by SoldariaApp by testing the
 * requested class against each known type in turn. The optional ids are checked only in the
 * branches that use them, so one factory type serves both plain and tour-bound screens.
 */
package app.soldaria.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.soldaria.SoldariaApp

/**
 * Gemeinsamer ViewModelProvider.Factory für alle ViewModels der App.
 * tourId und mediumId versorgen die tourbezogenen ViewModels; fehlen sie dort,
 * wirft create eine IllegalArgumentException.
 */
class SoldariaViewModelFactory(
    private val app: SoldariaApp,
    private val tourId: String? = null,
    private val mediumId: String? = null,
) : ViewModelProvider.Factory {
    /**
     * isAssignableFrom in each branch means the object built there is an instance of modelClass,
     * which is what the final cast to T relies on.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when {
        modelClass.isAssignableFrom(StartViewModel::class.java) ->
            StartViewModel(app.repository, app.apiClient)
        // The trailing lambda calls app.uiLanguage each time it runs, so the language is read when
        // needed rather than fixed at creation.
        modelClass.isAssignableFrom(TourViewModel::class.java) ->
            TourViewModel(
                app.repository,
                app.apiClient,
                app.appScope,
                app,
                requireNotNull(tourId) { "tourId fehlt" },
            ) { app.uiLanguage() }
        // The server tour takes its id from tourId.
        modelClass.isAssignableFrom(ServerTourViewModel::class.java) ->
            ServerTourViewModel(
                app.repository,
                app.apiClient,
                app.appScope,
                requireNotNull(tourId) { "serverId fehlt" },
            ) { app.uiLanguage() }
        // Arguments are evaluated in order, so a missing tourId fails before mediumId is checked.
        modelClass.isAssignableFrom(PhotoViewModel::class.java) ->
            PhotoViewModel(
                app.repository,
                app.apiClient,
                app.appScope,
                requireNotNull(tourId) { "tourId fehlt" },
                requireNotNull(mediumId) { "mediumId fehlt" },
            )
        modelClass.isAssignableFrom(DeviceViewModel::class.java) ->
            DeviceViewModel(app.settings)
        modelClass.isAssignableFrom(SettingsViewModel::class.java) ->
            SettingsViewModel(app.settings, app.apiClient)
        modelClass.isAssignableFrom(SignupViewModel::class.java) ->
            SignupViewModel(app.settings, app.apiClient)
        modelClass.isAssignableFrom(ImportViewModel::class.java) ->
            ImportViewModel(app)
        else -> throw IllegalArgumentException("Unbekanntes ViewModel: ${modelClass.name}")
    } as T
}
