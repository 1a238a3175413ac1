/*
 * Serializable holder for a redemption and a balance, each defaulting to null when absent.
 */
package app.valrodex.core.rewards

import kotlinx.serialization.Serializable

@Serializable
data class RedeemResultDto(
    val redemption: RewardRedemptionDto? = null,
    val balance: TokenBalanceDto? = null
)
