/*
 * Serializable list of OAuth providers, decoding to empty when the field is absent.
 */
package app.valrodex.core.network

import kotlinx.serialization.Serializable

@Serializable
data class OAuthProvidersResponse(val providers: List<OAuthProviderDto> = emptyList())
