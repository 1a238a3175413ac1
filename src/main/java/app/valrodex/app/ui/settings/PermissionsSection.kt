/*
 * Shows a settings card summarizing the app's permission state, with one row per entry of a report
 * and optional buttons that lead to a fix. rememberPermissionReport reads the state once when
 * first composed, and again on every resume of the host lifecycle. readPermissionReport gathers
 * each runtime permission check plus whether location services are on, and hands them to
 * permissionReport. Row buttons route through PermissionsSection's two callbacks.
 * openPermissionFix maps the same targets to system settings screens.
 */
package app.valrodex.app.ui.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.valrodex.app.R

@Composable
fun PermissionsSection(
    onOpenSystemPermissions: () -> Unit,
    onOpenLocationSettings: () -> Unit,
) {
    // Recomputed on every resume.
    val report = rememberPermissionReport()

    SettingsSectionCard(SettingsSection.PERMISSIONS) {
        // The headline depends only on allGranted. When not all are granted, the issues string is
        // formatted with the number of issues, so two issues fill its placeholder with 2 and the
        // text turns error-colored.
        Text(
            text = if (report.allGranted) stringResource(R.string.settings_permissions_all_granted)
                   else stringResource(R.string.settings_permissions_issues, report.issues.size),
            style = MaterialTheme.typography.bodyMedium,
            color = if (report.allGranted) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.error,
        )
        report.rows.forEach { row ->
            val dispatchFix = remember(onOpenSystemPermissions, onOpenLocationSettings) {
                { target: PermissionFixTarget ->
                    when (target) {
                        PermissionFixTarget.APP_SETTINGS -> onOpenSystemPermissions()
                        PermissionFixTarget.LOCATION_SETTINGS -> onOpenLocationSettings()
                    }
                }
            }
            PermissionRowView(row, dispatchFix)
        }
        // This button is shown whatever the report says and always goes to the app settings
        // callback.
        OutlinedButton(
            onClick = onOpenSystemPermissions,
            modifier = Modifier.fillMaxWidth(),
            content = { Text(stringResource(R.string.settings_permissions_open_app_settings)) },
        )
    }
}

@Composable
private fun PermissionRowView(row: PermissionRow, onFix: (PermissionFixTarget) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(row.id.titleRes()),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = stringResource(row.value.textRes()),
            style = MaterialTheme.typography.bodyLarge,
            color = color(row.level),
        )
        // Rows whose fix is null get no button.
        row.fix?.let { target ->
            val onClick = remember(target, onFix) { { onFix(target) } }
            TextButton(onClick = onClick) {
                Text(stringResource(target.buttonRes()))
            }
        }
    }
}

@Composable
private fun color(level: PermissionLevel) = when (level) {
    PermissionLevel.OK -> MaterialTheme.colorScheme.onSurface
    // WARNING and MISSING look the same here; only OK uses the normal surface color.
    PermissionLevel.WARNING, PermissionLevel.MISSING -> MaterialTheme.colorScheme.error
}

/**
 * Returns a [PermissionReport] sampled on every `ON_RESUME` of the host
 * lifecycle.
 */
@Composable
fun rememberPermissionReport(): PermissionReport {
    val context = LocalContext.current
    // The first read happens synchronously during composition, so the first frame already has real
    // data rather than an empty report.
    val report = remember { mutableStateOf(readPermissionReport(context)) }
    // With Unit as the key, the effect is never restarted. Its block runs on each ON_RESUME, so
    // returning from a system settings screen refreshes the report.
    LifecycleResumeEffect(Unit) {
        report.value = readPermissionReport(context)
        // The API requires a pause or dispose block, but there is nothing to undo.
        onPauseOrDispose { /* no-op */ }
    }
    return report.value
}

private fun readPermissionReport(context: Context): PermissionReport = permissionReport(
    fineGranted = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION),
    coarseGranted = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION),
    activityGranted = Build.VERSION.SDK_INT < 29 ||
        hasPermission(context, Manifest.permission.ACTIVITY_RECOGNITION),
    cameraGranted = hasPermission(context, Manifest.permission.CAMERA),
    notificationsGranted = Build.VERSION.SDK_INT < 33 ||
        hasPermission(context, Manifest.permission.POST_NOTIFICATIONS),
    locationServicesOn = locationServicesEnabled(context),
)

private fun hasPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) ==
        PackageManager.PERMISSION_GRANTED

@Suppress("TooGenericExceptionCaught")
private fun locationServicesEnabled(context: Context): Boolean {
    // Best-effort: a missing service or any failure reads as disabled.
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        ?: return false
    // Location counts as on when either GPS or network is enabled. If the call throws, the result
    // is false, matching the rule above.
    return runCatching {
        lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }.getOrDefault(false)
}

/** Routes a [PermissionFixTarget] tap to the matching system intent. */
fun Context.openPermissionFix(target: PermissionFixTarget) {
    val intent = when (target) {
        PermissionFixTarget.APP_SETTINGS -> Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null),
        )
        PermissionFixTarget.LOCATION_SETTINGS -> Intent(
            Settings.ACTION_LOCATION_SOURCE_SETTINGS,
        )
    }
    startActivity(intent)
}
