package app.valrodex.app.ui.settings

/** One row of the permission report. */
data class PermissionRow(
    val id: PermissionRowId,
    val value: PermissionValue,
    val level: PermissionLevel,
    /** Targeted fix to offer for this row, or null when there is none. */
    val fix: PermissionFixTarget? = null,
)
