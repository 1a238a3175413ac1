package app.valrodex.core.network

import kotlinx.serialization.Serializable

/** Body of `POST auth/oauth/exchange`: the single-use ticket from the OAuth return link. */
@Serializable
data class OAuthExchangeRequest(val ticket: String)
