package app.valrodex.app.ui.settings

/** Stable identity of each permission-report row. */
enum class PermissionRowId {
    /**
     * Adding an entry breaks the build until titleRes maps it.
     */
    LOCATION,
    LOCATION_SERVICES,
    ACCURACY_IMPROVEMENT,
    ACTIVITY,
    CAMERA,
    NOTIFICATIONS,
}
