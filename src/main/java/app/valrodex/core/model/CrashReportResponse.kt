/*
 * Serializable holder for a single string id, which must be present when decoding.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CrashReportResponse(val id: String)
