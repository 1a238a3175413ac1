package app.valrodex.core.location.track

/** What the pipeline decided about one fix. */
data class FixVerdict(
    val accepted: Boolean,
    val countedMeters: Double,
    val reason: FixRejectReason,
    val mode: TrackMode,
    val frozen: Boolean,
    val impliedSpeedMps: Double,
)
