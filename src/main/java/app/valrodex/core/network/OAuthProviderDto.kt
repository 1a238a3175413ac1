package app.valrodex.core.network

import kotlinx.serialization.Serializable

/**
 * OAuth provider entry: `{ id, label, enabled }`.
 */
@Serializable
data class OAuthProviderDto(
    val id: String,
    val label: String,
    val enabled: Boolean = false,
)
