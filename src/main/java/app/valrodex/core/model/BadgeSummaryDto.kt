package app.valrodex.core.model

import kotlinx.serialization.Serializable

/** Server-side counts of unlocked and total badges. */
@Serializable
data class BadgeSummaryDto(
    val unlocked: Int = 0,
    val total: Int = 0,
)
