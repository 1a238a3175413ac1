/*
 * Serializable request holding only catalogId, which has no default and must be present when
 * decoding.
 */
package app.valrodex.core.rewards

import kotlinx.serialization.Serializable

@Serializable
data class RedeemRequest(
    val catalogId: String,
)
