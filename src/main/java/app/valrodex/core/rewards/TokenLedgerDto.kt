package app.valrodex.core.rewards

import kotlinx.serialization.Serializable

/** One token-ledger row. */
@Serializable
data class TokenLedgerDto(
    val id: String? = null,
    val event: String = "",
    val tokens: Int = 0,
    val refType: String = "",
    val refId: String = "",
    val note: String = "",
    val createdAt: String? = null,
)
