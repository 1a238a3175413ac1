/*
 * Serializable record of a crash stack trace with optional version, device, OS and thread details.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

/**
 * Only stack is required; any other field missing from the input decodes as null.
 */
@Serializable
data class CrashReportRequest(
    val stack: String,
    val versionName: String? = null,
    val versionCode: Int? = null,
    val device: String? = null,
    val androidVersion: String? = null,
    val sdkInt: Int? = null,
    val coldStart: Boolean? = null,
    val threadName: String? = null,
    val occurredAt: String? = null,
)
