package app.valrodex.app.ui.account

/** The entries of one calendar day; [label] is the full date. */
data class AccountHistoryDay(
    val kind: DayKind,
    val label: String,
    val entries: List<AccountHistoryEntry>,
)
