/*
 * Kotlinx-serializable report record; omitted evidence becomes an empty map and omitted
 * createdAtMs becomes zero.
 */
package app.valrodex.core.integrity

import kotlinx.serialization.Serializable

@Serializable
data class PendingIntegrityReport(
    val reason: String,
    val severity: String,
    val evidence: Map<String, String> = emptyMap(),
    val clientSessionId: String,
    val createdAtMs: Long = 0L,
)
