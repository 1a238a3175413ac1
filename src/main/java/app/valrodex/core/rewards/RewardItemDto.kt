/*
 * Holds one reward entry for kotlinx serialization: token cost, kind, repeatability, activity
 * flags, optional event and reference requirements, and ownership, affordability and availability
 * flags with a reason and sponsor name.
 */
package app.valrodex.core.rewards

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing fields; kind defaults to "cosmetic",
 * active and available to true, and cost to zero tokens.
 */
@Serializable
data class RewardItemDto(
    val id: String = "",
    val item: String = "",
    val name: String = "",
    val description: String = "",
    val kind: String = "cosmetic",
    val costTokens: Int = 0,
    val repeatable: Boolean = false,
    val active: Boolean = true,
    val requiresEvent: String? = null,
    val requiresRefId: String? = null,
    val owned: Boolean = false,
    val affordable: Boolean = false,
    val available: Boolean = true,
    val unavailableReason: String? = null,
    val sponsorName: String? = null,
)
