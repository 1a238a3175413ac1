package app.valrodex.app.ui.login

import app.valrodex.core.network.OAuthProviderDto

/**
 * A single immutable snapshot of the login screen. The defaults describe an idle Login form with
 * no error, providers or session.
 */
data class LoginUiState(
    val mode: AuthMode = AuthMode.Login,
    val email: String = "",
    val password: String = "",
    val passwordConfirm: String = "",
    val isLoading: Boolean = false,
    val error: LoginError? = null,
    val authenticated: Boolean = false,
    /** Set after a successful registration. */
    val justRegistered: Boolean = false,
    /** OAuth providers available for sign-in. */
    val oauthProviders: List<OAuthProviderDto> = emptyList(),
    /** True while an OAuth round trip is in flight. */
    val oauthPending: Boolean = false,
    /** True when the auth attempt requires a second factor before completing. */
    val twoFactorRequired: Boolean = false,
)
