/*
 * Turns raw grant flags and the location-services flag into a fixed, ordered list of six report
 * rows. Each row pairs a status value, a severity level and an optional fix target.
 * locationAccuracy collapses the fine and coarse flags into one accuracy, and permissionReport
 * maps that accuracy to the location row's value, level and fix. Every other row depends on a
 * single flag. No state is shared between calls, so the same inputs always give the same report.
 */
package app.valrodex.app.ui.settings

/**
 * Resolves location accuracy from the two runtime-grant flags: a fine grant means
 * precise, otherwise a coarse grant means approximate, otherwise location is missing.
 */
fun locationAccuracy(fineGranted: Boolean, coarseGranted: Boolean): LocationAccuracy =
    when {
        // Fine is checked first, so it wins even when coarse is false: fineGranted=true with
        // coarseGranted=false gives PRECISE.
        fineGranted -> LocationAccuracy.PRECISE
        coarseGranted -> LocationAccuracy.APPROXIMATE
        else -> LocationAccuracy.MISSING
    }

/**
 * Builds the diagnostic report for the Settings permissions block from the grant and
 * location-services flags passed in. It never requests or grants anything.
 */
fun permissionReport(
    fineGranted: Boolean,
    coarseGranted: Boolean,
    activityGranted: Boolean,
    cameraGranted: Boolean,
    notificationsGranted: Boolean,
    locationServicesOn: Boolean,
): PermissionReport {
    // The accuracy is resolved once so that the location row's value, level and fix all agree.
    val accuracy = locationAccuracy(fineGranted, coarseGranted)
    // The list order is the row order in the report, with exactly one row for each PermissionRowId
    // entry.
    val rows = listOf(
        PermissionRow(
            id = PermissionRowId.LOCATION,
            value = when (accuracy) {
                // Example: fineGranted=false and coarseGranted=true give APPROXIMATE, which
                // becomes LOCATION_APPROXIMATE with level WARNING and an APP_SETTINGS fix.
                LocationAccuracy.PRECISE -> PermissionValue.LOCATION_PRECISE
                LocationAccuracy.APPROXIMATE -> PermissionValue.LOCATION_APPROXIMATE
                LocationAccuracy.MISSING -> PermissionValue.LOCATION_MISSING
            },
            level = when (accuracy) {
                LocationAccuracy.PRECISE -> PermissionLevel.OK
                LocationAccuracy.APPROXIMATE -> PermissionLevel.WARNING
                // This row reaches MISSING only when neither grant is held. Among the other rows,
                // a missing camera grant also gives MISSING, while missing activity or
                // notifications grants, or location services being off, give only WARNING.
                LocationAccuracy.MISSING -> PermissionLevel.MISSING
            },
            // Anything short of precise location is fixed in the app settings.
            fix = if (accuracy == LocationAccuracy.PRECISE) null else PermissionFixTarget.APP_SETTINGS,
        ),
        PermissionRow(
            id = PermissionRowId.LOCATION_SERVICES,
            value = if (locationServicesOn) PermissionValue.SERVICES_ON else PermissionValue.SERVICES_OFF,
            level = if (locationServicesOn) PermissionLevel.OK else PermissionLevel.WARNING,
            fix = if (locationServicesOn) null else PermissionFixTarget.LOCATION_SETTINGS,
        ),
        PermissionRow(
            id = PermissionRowId.ACCURACY_IMPROVEMENT,
            value = PermissionValue.ACCURACY_IMPROVEMENT,
            level = PermissionLevel.OK,
            // Always offers the location-settings screen.
            fix = PermissionFixTarget.LOCATION_SETTINGS,
        ),
        PermissionRow(
            id = PermissionRowId.ACTIVITY,
            value = if (activityGranted) PermissionValue.ACTIVITY_GRANTED else PermissionValue.ACTIVITY_MISSING,
            level = if (activityGranted) PermissionLevel.OK else PermissionLevel.WARNING,
            fix = if (activityGranted) null else PermissionFixTarget.APP_SETTINGS,
        ),
        PermissionRow(
            id = PermissionRowId.CAMERA,
            value = if (cameraGranted) PermissionValue.CAMERA_GRANTED else PermissionValue.CAMERA_MISSING,
            level = if (cameraGranted) PermissionLevel.OK else PermissionLevel.MISSING,
            fix = if (cameraGranted) null else PermissionFixTarget.APP_SETTINGS,
        ),
        PermissionRow(
            id = PermissionRowId.NOTIFICATIONS,
            value = if (notificationsGranted) PermissionValue.NOTIFICATIONS_GRANTED else PermissionValue.NOTIFICATIONS_MISSING,
            level = if (notificationsGranted) PermissionLevel.OK else PermissionLevel.WARNING,
            fix = if (!notificationsGranted) PermissionFixTarget.APP_SETTINGS else null,
        ),
    )
    // The report is built from these rows alone, with nothing else taken from the inputs.
    return PermissionReport(rows)
}
