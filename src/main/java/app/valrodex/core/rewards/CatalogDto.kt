/*
 * Serializable catalog payload whose fields both have defaults, so missing keys still decode.
 */
package app.valrodex.core.rewards

import kotlinx.serialization.Serializable

@Serializable
data class CatalogDto(
    val balance: TokenBalanceDto = TokenBalanceDto(),
    val items: List<RewardItemDto> = emptyList(),
)
