/*
 * Holds one serializable reward redemption record; every property has a default, so JSON lacking a
 * key decodes to null, zero, false or "issued".
 */
package app.valrodex.core.rewards

import kotlinx.serialization.Serializable

@Serializable
data class RewardRedemptionDto(
    val id: String? = null,
    val catalogId: String? = null,
    val item: String? = null,
    val name: String? = null,
    val kind: String? = null,
    val costTokens: Int = 0,
    val code: String? = null,
    val status: String = "issued",
    val oneTime: Boolean = false,
    val createdAt: String? = null,
    val usedAt: String? = null,
)
