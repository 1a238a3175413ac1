package app.valrodex.core.network

import kotlinx.serialization.Serializable

/**
 * Integrity / strike escalation snapshot.
 */
@Serializable
data class IntegrityStateDto(
    val ok: Boolean = true,
    val strikes: Int = 0,
    val level: String = "none",
    val lockedUntil: String? = null,
    val banned: Boolean = false,
    val deduped: Boolean = false
)
