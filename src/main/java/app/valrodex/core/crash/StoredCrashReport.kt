package app.valrodex.core.crash

/** A report as it lies on disk: its file name, its content and whether it was uploaded. */
data class StoredCrashReport(
    val fileName: String,
    val report: CrashReport,
    val sent: Boolean,
)
