package app.valrodex.core.integrity

/** One detected anomaly to report. Produced by [IntegrityMonitor]. */
data class IntegrityEvent(
    val reason: IntegrityReason,
    val severity: IntegritySeverity,
    val evidence: Map<String, String> = emptyMap(),
)
