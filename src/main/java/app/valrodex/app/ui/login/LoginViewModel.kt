/*
 * Holds one LoginUiState in a StateFlow and changes it only through update, so every change is a
 * copy of the previous state. Sign-in, registration and guest entry all go through authenticate.
 * It sets isLoading, runs the repository call, and then sets either authenticated or an Api error.
 * The OAuth path marks the state pending on launch and exchanges the returned ticket in a similar
 * way. Providers and any waiting return link are picked up from init.
 */
package app.valrodex.app.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.valrodex.core.data.AuthRepository
import app.valrodex.core.data.OAuthExchangeResult
import app.valrodex.core.network.OAuthConfig
import app.valrodex.core.network.OAuthDeepLink
import app.valrodex.core.network.OAuthRedirect
import app.valrodex.core.network.ServerConfig
import app.valrodex.core.auth.SessionSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The login screen's state: e-mail sign-in and registration, guest entry, and the OAuth round trip
 * (browser start URL out, [OAuthDeepLink] back in, ticket exchanged for a session).
 */
class LoginViewModel(
    private val authRepository: AuthRepository,
    private val apiRoot: String = ServerConfig.apiRoot,
) : ViewModel() {
    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    init {
        // A failed provider fetch changes nothing, so no provider buttons appear unless a list was
        // loaded.
        viewModelScope.launch {
            authRepository.oauthProviders().onSuccess { providers ->
                _state.update { it.copy(oauthProviders = providers) }
            }
        }
        // The return link can arrive before this screen exists (cold start from the browser).
        viewModelScope.launch {
            // Each non-null value is claimed through take(), and a null from take() is skipped.
            // Only a claimed redirect reaches onOAuthRedirect.
            OAuthDeepLink.pending.collect { if (it != null) OAuthDeepLink.take()?.let(::onOAuthRedirect) }
        }
    }

    /**
     * Changing mode drops the current error and the repeated password but keeps the e-mail and
     * password.
     */
    fun setMode(mode: AuthMode) = _state.update { it.copy(mode = mode, error = null, passwordConfirm = "") }

    /**
     * Every field edit clears the error on screen.
     */
    fun onEmailChange(value: String) = _state.update { it.copy(email = value, error = null) }

    fun onPasswordChange(value: String) = _state.update { it.copy(password = value, error = null) }

    fun onPasswordConfirmChange(value: String) = _state.update { it.copy(passwordConfirm = value, error = null) }

    /** Signs in or registers, per the active [AuthMode]. */
    fun submit() {
        // Checks run on a snapshot, and MissingFields is tested first, so a register attempt with
        // empty fields never reports a mismatch. A whitespace-only password passes, while a
        // whitespace-only e-mail does not.
        val s = _state.value
        if (s.isLoading) return
        val error = when {
            s.email.isBlank() || s.password.isEmpty() -> LoginError.MissingFields
            s.mode == AuthMode.Register && s.password != s.passwordConfirm -> LoginError.PasswordMismatch
            else -> null
        }
        if (error != null) {
            _state.update { it.copy(error = error) }
            return
        }
        val register = s.mode == AuthMode.Register
        authenticate(justRegistered = register) {
            // Both calls get the e-mail exactly as typed, without trimming.
            if (register) authRepository.register(s.email, s.password) else authRepository.login(s.email, s.password)
        }
    }

    fun enterAsGuest() {
        if (_state.value.isLoading) return
        authenticate(justRegistered = false) { authRepository.enterAsGuest() }
    }

    /** The browser URL that starts sign-in with [providerId], or null for a malformed id. */
    fun oauthStartUrl(providerId: String): String? = OAuthConfig.startUrl(providerId, apiRoot)

    /** The browser was opened (or not) for the provider's sign-in. */
    fun onOAuthLaunched(opened: Boolean) = _state.update {
        if (opened) {
            it.copy(oauthPending = true, error = null, twoFactorRequired = false)
        } else {
            it.copy(oauthPending = false, error = LoginError.OAuth(OAUTH_FAILED))
        }
    }

    /** The OAuth return link: a ticket is exchanged for a session. */
    fun onOAuthRedirect(redirect: OAuthRedirect) {
        // Every redirect variant clears oauthPending except Ticket, which keeps it set through the
        // exchange.
        when (redirect) {
            is OAuthRedirect.Ticket -> exchange(redirect.ticket)
            is OAuthRedirect.TwoFactorRequired ->
                _state.update { it.copy(oauthPending = false, twoFactorRequired = true) }
            is OAuthRedirect.Failure ->
                _state.update { it.copy(oauthPending = false, error = LoginError.OAuth(redirect.code)) }
            OAuthRedirect.Invalid ->
                _state.update { it.copy(oauthPending = false, error = LoginError.OAuth("invalid_state")) }
        }
    }

    private fun exchange(ticket: String) {
        // isLoading is set as well, which disables the screen's buttons while the ticket is
        // exchanged.
        _state.update { it.copy(oauthPending = true, isLoading = true, error = null, twoFactorRequired = false) }
        viewModelScope.launch {
            authRepository.loginWithOAuthTicket(ticket)
                .onSuccess { result ->
                    _state.update {
                        // A two-factor answer ends loading without authenticating, and the screen
                        // then shows the two-factor notice.
                        when (result) {
                            is OAuthExchangeResult.Session ->
                                it.copy(isLoading = false, oauthPending = false, authenticated = true, justRegistered = false)
                            is OAuthExchangeResult.TwoFactorRequired ->
                                it.copy(isLoading = false, oauthPending = false, twoFactorRequired = true)
                        }
                    }
                }
                .onFailure { e -> _state.update { it.copy(isLoading = false, oauthPending = false, error = LoginError.Api(e)) } }
        }
    }

    /**
     * Returns at once. The call runs in viewModelScope and is cancelled if the view model is
     * cleared.
     */
    private fun authenticate(justRegistered: Boolean, call: suspend () -> Result<SessionSnapshot>) {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            call()
                .onSuccess { _state.update { it.copy(isLoading = false, authenticated = true, justRegistered = justRegistered) } }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = LoginError.Api(e)) } }
        }
    }

    /** The screen has handed the result on; a later sign-in starts clean. */
    fun onAuthenticatedHandled() = _state.update { it.copy(authenticated = false) }

    companion object {
        /** No dedicated text: shown as the generic OAuth failure. */
        private const val OAUTH_FAILED = "oauth_failed"

        fun factory(authRepository: AuthRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The cast is unchecked: any requested class gets a LoginViewModel built with the
                // default apiRoot.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = LoginViewModel(authRepository) as T
            }
    }
}
