package app.valrodex.app.ui.login

/**
 * Typed login/register failures. [Api] wraps a backend throwable so it can be rendered with the
 * generic error text. [OAuth] carries a backend OAuth error code from a failed browser-handoff
 * exchange so the screen renders a specific message via [oauthErrorText].
 */
sealed interface LoginError {
    data object PasswordMismatch : LoginError

    data object MissingFields : LoginError

    data class Api(
        val cause: Throwable,
    ) : LoginError

    /**
     * The code is kept raw. Codes without a mapped string render as the generic OAuth failure
     * text.
     */
    data class OAuth(val code: String) : LoginError
}
