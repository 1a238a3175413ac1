package app.valrodex.app.ui.account

/** One display row of the journal or of the routes/finds lists. */
data class AccountHistoryEntry(
    val id: String,
    val title: String,
    /** "HH:mm", or "—" without a valid time. */
    val timeText: String,
    /** The local day as "YYYY-MM-DD", or "—". */
    val dayKey: String,
    /** How a find was collected; null for anything else. */
    val method: CollectMethod?,
    val kind: JournalKind = JournalKind.OTHER,
    /** Where "show on map" leads, or null. */
    val target: EntryTarget?,
)
