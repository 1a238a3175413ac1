package app.valrodex.core.data

import app.valrodex.core.auth.SessionSnapshot

/**
 * Result of an OAuth code exchange: either a session, or a challenge token when the account
 * requires two-factor login.
 */
sealed interface OAuthExchangeResult {
    data class Session(val snapshot: SessionSnapshot) : OAuthExchangeResult
    /**
     * Carries no session snapshot; only the challenge token comes back.
     */
    data class TwoFactorRequired(val challengeToken: String) : OAuthExchangeResult
}
