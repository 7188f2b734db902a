/*
 * Runs sign-in for the settings screen and reports its progress. login moves state from Idle to
 * Loading, then back to Idle on success or to Failed with a message. On the way it resolves the
 * entry server from the debug flag and the current account's server URL, stores it, exchanges
 * credentials for a token and saves the trimmed email with that token.
 */
package app.soldaria.ui

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.soldaria.BuildConfig
import app.soldaria.R
import app.soldaria.upload.Account
import app.soldaria.upload.ApiClient
import app.soldaria.upload.Settings
import app.soldaria.upload.entryServer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Login-only settings state. */
class SettingsViewModel(
    private val settings: Settings,
    private val apiClient: ApiClient,
) : ViewModel() {

    val account: Flow<Account?> = settings.account

    sealed interface State {
        data object Idle : State
        data object Loading : State
        data class Failed(val message: UiText) : State
    }

    private val internalState = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = internalState

    fun login(email: String, password: String) {
        viewModelScope.launch {
            internalState.value = State.Loading
            try {
                // The server is stored before the login call, so it stays saved even when login
                // fails.
                val server = entryServer(BuildConfig.DEBUG, settings.currentAccount().serverUrl)
                settings.setServer(server)
                val token = apiClient.login(server, email.trim(), password, Build.MODEL ?: "Android")
                settings.setLogin(email.trim(), token)
                internalState.value = State.Idle
            } catch (error: Exception) {
                // Any exception from the resolve, store or login steps lands here, including
                // entryServer and setServer failures.
                internalState.value = State.Failed(userMessage(error, R.string.record_login_failed))
            }
        }
    }

}
