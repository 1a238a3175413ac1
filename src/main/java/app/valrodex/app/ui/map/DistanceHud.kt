package app.valrodex.app.ui.map

import android.Manifest.permission
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import app.valrodex.core.location.track.ActivityRecognitionSource
import app.valrodex.core.location.track.DistanceSummaryDto
import app.valrodex.core.location.track.StepCounterSource
import java.util.Locale

/** Общее состояние счётчика расстояния для HUD. */
object DistanceHud {
    /**
     * Snapshot state, so composables reading these values recompose when they are assigned.
     */
    var todayMeters: Double? by mutableStateOf(null)
    var summary: DistanceSummaryDto? by mutableStateOf(null)
    /**
     * These are plain fields and are not observed. Null means nothing is attached.
     */
    var refresh: (suspend () -> DistanceSummaryDto?)? = null
    var feed: DistanceFeed? = null
}

/** Format a metre distance as the HUD string, or null when it is missing or not finite. */
fun formatTodayDistanceKm(meters: Double?): String? {
    // Missing, infinite or NaN input gives null, so the HUD never shows "NaN km" or "Infinity km".
    if (meters == null || meters.isInfinite() || meters.isNaN()) return null
    val km = meters / 1000.0
    val locale = Locale.getDefault()
    // From 10 km upward the decimal is dropped: 12345 m gives "12 km" and 1234 m gives "1.2 km".
    // The default locale may render the decimal separator as a comma.
    return if (km >= 10.0) "${String.format(locale, "%.0f", km)} km"
    else "${String.format(locale, "%.1f", km)} km"
}

private fun activityRecognitionGranted(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= 29) {
        ContextCompat.checkSelfPermission(context, permission.ACTIVITY_RECOGNITION) ==
            PackageManager.PERMISSION_GRANTED
    } else true

/**
 * Starts the step sensor, and the activity sensor when permitted, while composed,
 * requests ACTIVITY_RECOGNITION on API 29+ if needed, and stops them on leave.
 * Renders nothing. Composed once where the map screen runs, beside the map view model that
 * attaches [DistanceHud.feed]; needs an activity host for the permission request.
 */
@Composable
fun DistanceSensorBridge() {
    val context = LocalContext.current
    val permGranted = remember { mutableStateOf(activityRecognitionGranted(context)) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> permGranted.value = granted }

    LaunchedEffect(Unit) {
        if (!permGranted.value && Build.VERSION.SDK_INT >= 29) {
            // If the launch fails, the permission stays false and only the step sensor runs.
            runCatching { launcher.launch(permission.ACTIVITY_RECOGNITION) }
        }
    }

    // Because the effect is keyed on the grant, a later grant restarts both sources, now including
    // activity.
    DisposableEffect(context, permGranted.value) {
        val stopSteps = StepCounterSource(context).start { sample ->
            DistanceHud.feed?.onDistanceStep(sample)
        }
        val stopActivity = if (permGranted.value) {
            ActivityRecognitionSource(context).start { state, confidence ->
                DistanceHud.feed?.onDistanceActivity(state, confidence)
            }
        } else {
            {}
        }
        onDispose {
            stopSteps()
            stopActivity()
        }
    }
}
