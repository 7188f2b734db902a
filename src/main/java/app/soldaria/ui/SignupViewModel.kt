/*
 * Drives a signup screen: it checks an invitation code as it is typed, registers the account,
 * waits for email verification, limits how often the confirmation mail can be resent, and lists
 * and connects tracker providers. Every operation runs in viewModelScope and reports only through
 * the StateFlows. State covers register, resend and connect, while the code check has its own
 * CodeState. register starts the resend countdown and resets verified, after which
 * watchVerification polls until verified becomes true, either from polling or from resend.
 */
package app.soldaria.ui

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.soldaria.BuildConfig
import app.soldaria.R
import app.soldaria.upload.ApiClient
import app.soldaria.upload.Settings
import app.soldaria.upload.TrackerProvider
import app.soldaria.upload.entryServer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Sperre für das erneute Senden der Bestätigungs-Mail in Sekunden. */
private const val RESEND_LOCK_S = 60

/** Abfrage-Intervall der Verifizierungsprüfung in Millisekunden. */
private const val VERIFY_POLL_MS = 4000L

class SignupViewModel(
    private val settings: Settings,
    private val apiClient: ApiClient,
) : ViewModel() {

    /**
     * Shared by register, resend and connect, so a failure in one replaces the message of another;
     * Loading is set only by register and resend.
     */
    sealed interface State {
        data object Idle : State
        data object Loading : State
        data class Failed(val message: UiText) : State
    }

    /** Live result of checking an invitation code. */
    sealed interface CodeState {
        data object Untested : CodeState
        data object Checking : CodeState
        data object Ok : CodeState
        data class Bad(val message: UiText) : CodeState
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    private val _code = MutableStateFlow<CodeState>(CodeState.Untested)
    val code: StateFlow<CodeState> = _code

    private val _verified = MutableStateFlow(false)
    val verified: StateFlow<Boolean> = _verified

    private val _resendIn = MutableStateFlow(0)
    val resendIn: StateFlow<Int> = _resendIn

    private val _resent = MutableStateFlow(false)
    val resent: StateFlow<Boolean> = _resent

    private val _providers = MutableStateFlow<List<TrackerProvider>?>(null)
    val providers: StateFlow<List<TrackerProvider>?> = _providers

    private var pollJob: Job? = null

    // A newer code cancels the check still running for an older one.
    private var checkJob: Job? = null

    /**
     * Resolved again on each call, so a change to the current account's serverUrl is picked up by
     * the next check or registration.
     */
    private suspend fun server(): String =
        entryServer(BuildConfig.DEBUG, settings.currentAccount().serverUrl)

    /**
     * Blank input cancels any running check and resets to Untested without a request; input such
     * as "  ABC " is sent as "ABC".
     */
    fun checkCode(code: String) {
        val c = code.trim()
        checkJob?.cancel()
        if (c.isEmpty()) {
            _code.value = CodeState.Untested
            return
        }
        checkJob = viewModelScope.launch {
            _code.value = CodeState.Checking
            runCatching { apiClient.checkInvitation(server(), c) }
                .onSuccess { _code.value = CodeState.Ok }
                .onFailure {
                    // A cancelled check also lands here; its code is no longer the one typed.
                    if (isActive) _code.value = CodeState.Bad(it.userMessage(R.string.record_register_failed))
                }
        }
    }

    /** Creates the account and signs in. */
    fun register(email: String, password: String, code: String, language: String, onDone: () -> Unit) {
        // Any exception from resolving the server, storing it, registering or storing the login
        // leaves Failed, and onDone is then skipped.
        viewModelScope.launch {
            _state.value = State.Loading
            try {
                val server = server()
                settings.setServer(server)
                // A blank code is sent as null rather than as an empty string.
                val token = apiClient.register(
                    server,
                    email.trim(),
                    password,
                    code.trim().ifEmpty { null },
                    language,
                    Build.MODEL ?: "Android",
                )
                // The login is stored under the same trimmed email that was sent to the server.
                settings.setLogin(email.trim(), token)
                _state.value = State.Idle
                // Resetting verified lets a later watchVerification poll again after a new
                // registration.
                _verified.value = false
                startResendLock()
                onDone()
            } catch (e: Exception) {
                _state.value = State.Failed(e.userMessage(R.string.record_register_failed))
            }
        }
    }

    /** Polls until the account is verified. */
    fun watchVerification() {
        // Only one poll loop runs at a time; after stopWatching or a finished loop, a new call
        // starts a fresh one.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (!_verified.value) {
                // A failed request is ignored and retried after the interval; the loop also ends
                // when resend has set verified meanwhile.
                runCatching { apiClient.accountState() }.onSuccess { _verified.value = it.verified }
                if (!_verified.value) delay(VERIFY_POLL_MS)
            }
        }
    }

    fun stopWatching() {
        pollJob?.cancel()
        pollJob = null
    }

    fun resend() {
        // While the countdown is above zero the call does nothing, whatever the UI shows.
        if (_resendIn.value > 0) return
        viewModelScope.launch {
            _state.value = State.Loading
            try {
                // A true result means the account is already verified, so neither the resent flag
                // nor a new countdown is set.
                val alreadyVerified = apiClient.resendVerification()
                _state.value = State.Idle
                if (alreadyVerified) {
                    _verified.value = true
                } else {
                    _resent.value = true
                    startResendLock()
                }
            } catch (e: Exception) {
                _state.value = State.Failed(e.userMessage(R.string.record_register_failed))
            }
        }
    }

    private fun startResendLock() {
        // The countdown goes down by one each second, from 60 to 0 in about a minute.
        _resendIn.value = RESEND_LOCK_S
        viewModelScope.launch {
            while (_resendIn.value > 0) {
                delay(1_000)
                _resendIn.value -= 1
            }
        }
    }

    fun loadProviders() {
        viewModelScope.launch {
            // null means not loaded yet; a failed request yields an empty list, shown the same as
            // having no providers.
            _providers.value = runCatching { apiClient.trackerProviders() }.getOrDefault(emptyList())
        }
    }

    /** Requests the provider's authorization URL and passes it to [open]. */
    fun connect(provider: String, open: (String) -> Unit) {
        viewModelScope.launch {
            // Success calls only open and leaves state unchanged; failure sets Failed without a
            // Loading step before it.
            runCatching { apiClient.trackerAuthorizationUrl(provider) }
                .onSuccess { open(it) }
                .onFailure { _state.value = State.Failed(it.userMessage(R.string.record_register_failed)) }
        }
    }

    /**
     * The previous list stays visible until the new result replaces it.
     */
    fun refreshProviders() = loadProviders()
}
