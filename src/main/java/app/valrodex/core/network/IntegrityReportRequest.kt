/*
 * JSON body for an integrity report: evidence defaults to an empty map, and every other field must
 * be supplied.
 */
package app.valrodex.core.network

import kotlinx.serialization.Serializable

@Serializable
data class IntegrityReportRequest(
    val reason: String,
    val severity: String,
    val evidence: Map<String, String> = emptyMap(),
    val clientSessionId: String,
)
