/*
 * Serializable badge payload pairing a summary with a badge list; a missing key falls back to an
 * empty default.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class BadgesResponse(
    val summary: BadgeSummaryDto = BadgeSummaryDto(),
    val badges: List<BadgeDto> = emptyList(),
)
