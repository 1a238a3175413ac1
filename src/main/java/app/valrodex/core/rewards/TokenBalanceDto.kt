/*
 * Carries earned, spent and spendable token counts; absent fields decode as zero.
 */
package app.valrodex.core.rewards

import kotlinx.serialization.Serializable

@Serializable
data class TokenBalanceDto(
    val tokensEarned: Int = 0,
    val tokensSpent: Int = 0,
    /** The spendable wallet. */
    val tokensBalance: Int = 0,
)
