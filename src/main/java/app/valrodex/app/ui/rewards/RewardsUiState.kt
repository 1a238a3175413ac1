/*
 * Holds one immutable snapshot of the rewards screen: token balance, reward, ledger and redemption
 * lists, busy ids, and optional notice, last redemption and error text.
 */
package app.valrodex.app.ui.rewards

import app.valrodex.core.rewards.RewardItemDto
import app.valrodex.core.rewards.RewardRedemptionDto
import app.valrodex.core.rewards.TokenBalanceDto
import app.valrodex.core.rewards.TokenLedgerDto

/**
 * Every field has a default, so RewardsUiState() is an empty, not-loading, not-loaded state with
 * no notice or error.
 */
data class RewardsUiState(
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val balance: TokenBalanceDto = TokenBalanceDto(),
    val items: List<RewardItemDto> = emptyList(),
    val ledger: List<TokenLedgerDto> = emptyList(),
    val redemptions: List<RewardRedemptionDto> = emptyList(),
    val busyIds: Set<String> = emptySet(),
    val notice: String? = null,
    val lastRedemption: RewardRedemptionDto? = null,
    val error: String? = null,
)
