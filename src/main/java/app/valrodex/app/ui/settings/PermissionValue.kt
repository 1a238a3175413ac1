package app.valrodex.app.ui.settings

/** The status value rendered next to a permission row. */
enum class PermissionValue {
    /**
     * Each entry needs a textRes branch; several may share one string.
     */
    LOCATION_PRECISE,
    LOCATION_APPROXIMATE,
    LOCATION_MISSING,
    SERVICES_ON,
    SERVICES_OFF,
    ACCURACY_IMPROVEMENT,
    ACTIVITY_GRANTED,
    ACTIVITY_MISSING,
    CAMERA_GRANTED,
    CAMERA_MISSING,
    NOTIFICATIONS_GRANTED,
    NOTIFICATIONS_MISSING,
}
