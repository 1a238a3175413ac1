/*
 * Turns one GPS overlay choice into an effect: a permission prompt through the caller's launcher,
 * a system settings screen started from the context, or a recenter on the view model.
 */
package app.valrodex.app.ui.map

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.activity.compose.ManagedActivityResultLauncher

internal fun handleGpsAction(
    viewModel: MapHomeViewModel,
    gpsPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    action: GpsOverlayAction,
) {
    when (action) {
        // Fine and coarse location are requested together, and the grant map goes to whatever
        // callback the launcher was registered with.
        GpsOverlayAction.REQUEST_PERMISSION ->
            gpsPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        GpsOverlayAction.OPEN_APP_SETTINGS ->
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // The package-scheme URI picks this app's own details page.
                    data = Uri.fromParts("package", context.packageName, null)
                },
            )
        GpsOverlayAction.OPEN_LOCATION_SETTINGS ->
            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        GpsOverlayAction.RETRY -> viewModel.recenter()
    }
}
