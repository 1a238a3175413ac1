package app.valrodex.core.network

/**
 * Outcome of an OAuth redirect: a ticket, a two-factor challenge that has to be answered
 * in-app, an error code, or an unusable redirect.
 */
sealed interface OAuthRedirect {
    data class Ticket(val ticket: String) : OAuthRedirect
    data class TwoFactorRequired(val challengeToken: String) : OAuthRedirect
    data class Failure(val code: String) : OAuthRedirect
    /**
     * As a data object it has a single instance and prints as its name.
     */
    data object Invalid : OAuthRedirect
}
