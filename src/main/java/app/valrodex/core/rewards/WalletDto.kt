package app.valrodex.core.rewards

import kotlinx.serialization.Serializable

/** Wallet payload: token balance, ledger rows and redemptions. */
@Serializable
data class WalletDto(
    val balance: TokenBalanceDto = TokenBalanceDto(),
    val ledger: List<TokenLedgerDto> = emptyList(),
    val redemptions: List<RewardRedemptionDto> = emptyList(),
)
