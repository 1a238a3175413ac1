/*
 * Maps each report enum to an Android string resource id, so the UI can show text for a row's
 * title, its status value and its fix button. Each mapping is a `when` expression over an enum
 * with no else branch. Adding an enum entry without a matching branch therefore fails to compile
 * instead of falling back to some default text.
 */
package app.valrodex.app.ui.settings

import app.valrodex.app.R

/**
 * String resources for the permission report's row titles, values and fix buttons.
 */

fun PermissionRowId.titleRes(): Int = when (this) {
    PermissionRowId.LOCATION -> R.string.settings_permission_location
    PermissionRowId.LOCATION_SERVICES -> R.string.settings_permission_location_services
    PermissionRowId.ACCURACY_IMPROVEMENT -> R.string.settings_permission_accuracy_improvement
    PermissionRowId.ACTIVITY -> R.string.settings_permission_activity
    PermissionRowId.CAMERA -> R.string.settings_permission_camera
    PermissionRowId.NOTIFICATIONS -> R.string.settings_permission_notifications
}

/**
 * The resource returned depends only on the value, not on which row shows it.
 */
fun PermissionValue.textRes(): Int = when (this) {
    PermissionValue.LOCATION_PRECISE -> R.string.settings_permission_location_precise
    PermissionValue.LOCATION_APPROXIMATE -> R.string.settings_permission_location_approximate
    PermissionValue.LOCATION_MISSING -> R.string.settings_permission_location_missing
    PermissionValue.SERVICES_ON -> R.string.settings_permission_services_on
    PermissionValue.SERVICES_OFF -> R.string.settings_permission_services_off
    PermissionValue.ACCURACY_IMPROVEMENT -> R.string.settings_permission_accuracy_improvement_value
    // The three granted values share one string, so granted rows all read the same. Each missing
    // value has its own string.
    PermissionValue.ACTIVITY_GRANTED -> R.string.settings_permission_granted
    PermissionValue.ACTIVITY_MISSING -> R.string.settings_permission_activity_missing
    PermissionValue.CAMERA_GRANTED -> R.string.settings_permission_granted
    PermissionValue.CAMERA_MISSING -> R.string.settings_permission_camera_missing
    PermissionValue.NOTIFICATIONS_GRANTED -> R.string.settings_permission_granted
    PermissionValue.NOTIFICATIONS_MISSING -> R.string.settings_permission_notifications_missing
}

/** Labels for the targeted fix buttons. */
fun PermissionFixTarget.buttonRes(): Int = when (this) {
    // Both fix targets have a label, so any row whose fix is non-null can render a button.
    PermissionFixTarget.APP_SETTINGS -> R.string.settings_permissions_open_app_settings
    PermissionFixTarget.LOCATION_SETTINGS -> R.string.settings_permissions_open_location_settings
}
