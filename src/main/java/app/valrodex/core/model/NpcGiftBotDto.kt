/*
 * Bot entry of code, name and icon, each taking its default when absent from decoded JSON.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NpcGiftBotDto(
    val code: String = "",
    val name: String = "",
    val icon: String = "🤖"
)
