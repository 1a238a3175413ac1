package app.valrodex.app.ui.settings

/** Full permission report: one [PermissionRow] per relevant row, in display order. */
data class PermissionReport(val rows: List<PermissionRow>) {
    /**
     * Throws NoSuchElementException when no row has [id]; with duplicate ids, the first in display
     * order wins.
     */
    fun row(id: PermissionRowId): PermissionRow = rows.first { it.id == id }

    /** Just the rows that are not in the [PermissionLevel.OK] state, in display order. */
    val issues: List<PermissionRow> get() = rows.filter { it.level != PermissionLevel.OK }

    /** True when every row is OK. */
    val allGranted: Boolean get() = issues.isEmpty()
}
