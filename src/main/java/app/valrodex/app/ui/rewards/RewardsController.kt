package app.valrodex.app.ui.rewards

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.valrodex.core.data.AuthRepository
import app.valrodex.core.data.withAuthRetry
import app.valrodex.core.network.errorCodeOrNull
import app.valrodex.core.network.httpStatusOrNull
import app.valrodex.core.network.serverMessageOrNull
import app.valrodex.core.rewards.RedeemRequest
import app.valrodex.core.rewards.RewardItemDto
import app.valrodex.core.rewards.RewardsApi
import app.valrodex.core.rewards.RewardsLogic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * UI/state controller for the rewards program: wallet + catalog load and
 * redeem. Pure business decisions (gating/errors) come from [RewardsLogic];
 * the auth retry from [app.valrodex.core.data.withAuthRetry].
 */
class RewardsController(
    private val api: RewardsApi,
    private val authRepository: AuthRepository,
    private val scope: CoroutineScope,
) {
    /**
     * Always replaced by a whole copy so Compose sees each change; only this class assigns it.
     */
    var state by mutableStateOf(RewardsUiState())
        private set

    /** Disabled/no-affordance reason for a row, or null when tappable. */
    fun blockReason(item: RewardItemDto): String? =
        RewardsLogic.redeemBlockReason(
            item.costTokens, state.balance.tokensBalance,
            item.owned, item.repeatable,
            item.available, item.unavailableReason,
        )

    /** True while the redeem mutation for this item is in flight. */
    fun isBusy(item: RewardItemDto): Boolean = item.id in state.busyIds

    fun dismissNotice() { state = state.copy(notice = null, error = null) }

    /** Reloads wallet and catalog; [error] is what to show meanwhile (a failed redeem's reason). */
    fun refresh(error: String? = null) {
        scope.launch {
            state = state.copy(loading = true, error = error)
            try {
                // Wallet then catalog, in sequence; if either throws, previous balance and items
                // stay in state. The balance shown comes from the catalog, not the wallet.
                val wallet = authRepository.withAuthRetry { api.wallet(20) }
                val catalog = authRepository.withAuthRetry { api.catalog() }
                state = state.copy(
                    loading = false, loaded = true,
                    balance = catalog.balance, items = catalog.items,
                    ledger = wallet.ledger, redemptions = wallet.redemptions,
                )
            } catch (e: Throwable) {
                // Loaded becomes true even on failure, and earlier data is kept.
                state = state.copy(
                    loading = false, loaded = true,
                    error = RewardsLogic.redeemErrorText(e.errorCodeOrNull(), e.httpStatusOrNull(), e.serverMessageOrNull()),
                )
            }
        }
    }

    fun redeem(item: RewardItemDto) {
        // Repeat taps are ignored while this item's id is in busyIds.
        if (isBusy(item)) return
        // Client-side gate.
        if (blockReason(item) != null) return
        scope.launch {
            state = state.copy(busyIds = state.busyIds + item.id, notice = null, error = null)
            try {
                val result = authRepository.withAuthRetry { api.redeem(RedeemRequest(item.id)) }
                val redemption = result.redemption
                // May be null; then the old balance is kept and the row counts as affordable.
                val newBal = result.balance
                // The redeemed row is owned now; its affordability is set against the new balance.
                val items = state.items.map { i ->
                    if (i.id == item.id) i.copy(
                        owned = true,
                        available = true,
                        affordable = newBal == null || newBal.tokensBalance >= i.costTokens,
                    ) else i
                }
                state = state.copy(
                    balance = newBal ?: state.balance,
                    items = items,
                    redemptions = redemption?.let { listOf(it) + state.redemptions } ?: state.redemptions,
                    busyIds = state.busyIds - item.id,
                    notice = "Wymieniono: ${item.name}. ${RewardsLogic.redemptionHint(redemption?.kind, redemption?.code)}",
                    lastRedemption = redemption,
                )
            } catch (e: Throwable) {
                val msg = RewardsLogic.redeemErrorText(e.errorCodeOrNull(), e.httpStatusOrNull(), e.serverMessageOrNull())
                // The id is removed on both paths, so the row can be tapped again. The reason stays
                // shown while availability and balance are reconciled.
                state = state.copy(busyIds = state.busyIds - item.id)
                refresh(error = msg)
            }
        }
    }
}
