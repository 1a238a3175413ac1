package app.valrodex.core.location.track

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity

/**
 * Thin wrapper over GMS [ActivityRecognitionClient]. Subscribes to ~20s
 * activity-window updates delivered via a PendingIntent → BroadcastReceiver.
 *
 * Construction never crashes: if Play Services/the client is unavailable the
 * source reports [available] = false and [start] returns a no-op. The result
 * is extracted defensively and only the dominant state is forwarded.
 */
class ActivityRecognitionSource(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Construction never throws. A null client makes [available] false and [start] a no-op.
     */
    private val client = runCatching { ActivityRecognition.getClient(appContext) }
        .getOrNull()

    /** True when the runtime ACTIVITY_RECOGNITION grant is held; always true below API 29. */
    fun hasPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACTIVITY_RECOGNITION,
            ) == PackageManager.PERMISSION_GRANTED

    val available: Boolean
        get() = client != null && hasPermission()

    /**
     * Start activity-window updates. [onState] fires with the dominant
     * [ActivityState] iff [hasPermission]; otherwise it is never called and no
     * updates are requested. Returns an unregister lambda (no-op when
     * unavailable or un-permitted).
     */
    fun start(onState: (ActivityState, Int) -> Unit): () -> Unit {
        // Checked first so no receiver is registered without the grant.
        if (!hasPermission()) return {}
        val rec = client ?: return {}
        val actionBase = "${appContext.packageName}.track.ACTIVITY_UPDATE"

        val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(
                    context: Context,
                    intent: Intent?,
                ) {
                    intent ?: return
                    // A broadcast whose result can't be extracted is dropped without calling
                    // onState.
                    val result = runCatching { ActivityRecognitionResult.extractResult(intent) }.getOrNull() ?: return
                    // Highest confidence wins, and ties go to the first in the list. An empty list
                    // forwards nothing.
                    val top =
                        result.probableActivities.maxByOrNull { it.confidence }
                            ?: return
                    onState(top.toTrackState(), top.confidence)
                }
            }

        // Registered before updates are requested so no delivery arrives without a receiver. If
        // registration fails, nothing is requested.
        runCatching {
            ContextCompat.registerReceiver(
                appContext,
                receiver,
                IntentFilter(actionBase),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }.onFailure { return {} }

        val pi =
            runCatching {
                // FLAG_MUTABLE lets Play Services add the result extras to the broadcast.
                PendingIntent.getBroadcast(
                    appContext,
                    0,
                    Intent(actionBase).setPackage(appContext.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
            }.getOrNull()
                ?: run {
                    // Undo the registration so a failed start leaves nothing registered.
                    runCatching { appContext.unregisterReceiver(receiver) }
                    return {}
                }

        // If the request call throws, the receiver is released and the caller gets a no-op.
        val requested = runCatching { rec.requestActivityUpdates(UPDATE_INTERVAL_MS, pi) }
        if (requested.isFailure) {
            runCatching { appContext.unregisterReceiver(receiver) }
            return {}
        }

        // Each teardown step is wrapped on its own so one failure doesn't skip the rest. Updates
        // stop before the receiver goes.
        return {
            runCatching { rec.removeActivityUpdates(pi) }
            runCatching { appContext.unregisterReceiver(receiver) }
            runCatching { pi.cancel() }
        }
    }

    private fun DetectedActivity.toTrackState(): ActivityState =
        when (type) {
            DetectedActivity.WALKING -> ActivityState.WALKING
            DetectedActivity.RUNNING -> ActivityState.RUNNING
            DetectedActivity.ON_BICYCLE -> ActivityState.ON_BICYCLE
            DetectedActivity.IN_VEHICLE -> ActivityState.IN_VEHICLE
            DetectedActivity.STILL -> ActivityState.STILL
            // TILTING and ON_FOOT fold into UNKNOWN. ON_FOOT is not treated as walking.
            DetectedActivity.TILTING,
            DetectedActivity.ON_FOOT,
            DetectedActivity.UNKNOWN,
            -> ActivityState.UNKNOWN
            else -> ActivityState.UNKNOWN
        }

    private companion object {
        /**
         * 20 s requested interval. Play Services treats it as a hint, so delivery can be more or
         * less often.
         */
        const val UPDATE_INTERVAL_MS = 20_000L
    }
}
