/*
 * Carries one crash record as an immutable value: build version, device and OS details, timing,
 * thread name and stack text.
 */
package app.valrodex.core.crash

data class CrashReport(
    val id: String,
    val occurredAtMs: Long,
    val occurredAtIso: String,
    val versionName: String,
    val versionCode: Int,
    val device: String,
    val androidVersion: String,
    val sdkInt: Int,
    val startupCrash: Boolean,
    val processUptimeMs: Long,
    val threadName: String,
    val stack: String,
)
