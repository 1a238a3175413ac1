package app.valrodex.core.network

import app.valrodex.core.model.SessionResponse
import app.valrodex.core.model.UserDto
import kotlinx.serialization.Serializable

/**
 * Response body of the OAuth code exchange.
 *
 * A completed sign-in carries `user`, `accessToken`, `refreshToken` and `expiresIn` as flat
 * fields, from which [session] assembles a [SessionResponse].
 *
 * When a second factor is required the response instead carries `twoFactorRequired` +
 * `challengeToken`, surfaced through [twoFactorRequired] / [challengeToken].
 */
@Serializable
data class OAuthExchangeResponse(
    val twoFactorRequired: Boolean = false,
    val challengeToken: String? = null,
    val user: UserDto? = null,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val expiresIn: Long? = null,
) {
    /**
     * Assembled session, or `null` when the response is a 2FA interrupt or is malformed (any
     * required field missing). A missing `expiresIn` becomes 0L.
     */
    val session: SessionResponse?
        get() =
            when {
                // Checked first, so a 2FA interrupt yields no session even if tokens are also
                // present in the body.
                twoFactorRequired -> null
                // These null checks let the else branch pass user and both tokens as non-null
                // values; expiresIn is not checked here.
                user == null || accessToken == null || refreshToken == null -> null
                else ->
                    SessionResponse(user, accessToken, refreshToken, expiresIn ?: 0L)
            }
}
