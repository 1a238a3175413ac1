/*
 * Turns a permission report, a fix snapshot and a retry state into the map's GPS indicator.
 * gpsIndicatorState first chooses an overlay reason, then a level, then an action through
 * gpsActionFor. gpsOverlayState reuses that result and only builds an overlay when a reason
 * exists.
 */
package app.valrodex.app.ui.map

import app.valrodex.app.ui.settings.PermissionLevel
import app.valrodex.app.ui.settings.PermissionReport
import app.valrodex.app.ui.settings.PermissionRowId

const val GPS_FIRST_FIX_GRACE_MS = 4_000L
val GPS_GOOD_ACCURACY_M = 20.0
const val GPS_RETRY_MIN_BUSY_MS = 1_200L
const val GPS_RETRY_POLL_MS = 250L
const val GPS_RETRY_TIMEOUT_MS = 6_000L

internal fun gpsActionFor(reason: GpsOverlayReason?, retry: GpsRetryState): GpsOverlayAction =
    when (reason) {
        // With no blocking reason the action is RETRY; PERMISSION moves to app settings only once
        // a retry has FAILED.
        null -> GpsOverlayAction.RETRY
        GpsOverlayReason.PERMISSION ->
            if (retry == GpsRetryState.FAILED) GpsOverlayAction.OPEN_APP_SETTINGS
            else GpsOverlayAction.REQUEST_PERMISSION
        GpsOverlayReason.LOCATION_OFF -> GpsOverlayAction.OPEN_LOCATION_SETTINGS
    }

internal fun gpsIndicatorState(
    permissions: PermissionReport,
    snapshot: GpsFixSnapshot,
    retry: GpsRetryState = GpsRetryState.IDLE,
): GpsIndicatorState {
    val fixAge = snapshot.fixAgeMillis
    // A fix no older than a minute counts as usable.
    val usableFix = fixAge != null && fixAge <= 60_000L
    // A null fix age becomes Long.MAX_VALUE, so with no fix and 5000 ms of waiting this gives
    // 5000, which is past the 4000 ms grace and sets attention.
    val noFixElapsed = if (usableFix) 0L else minOf(fixAge ?: Long.MAX_VALUE, snapshot.waitingForFirstFixMs)
    val reason = when {
        usableFix -> null
        // Permission is checked before location services, so it wins when both are off. A usable
        // fix clears both reasons.
        permissions.row(PermissionRowId.LOCATION).level == PermissionLevel.MISSING -> GpsOverlayReason.PERMISSION
        permissions.row(PermissionRowId.LOCATION_SERVICES).level != PermissionLevel.OK -> GpsOverlayReason.LOCATION_OFF
        else -> null
    }
    val level = when {
        reason == GpsOverlayReason.PERMISSION || reason == GpsOverlayReason.LOCATION_OFF -> GpsIndicatorLevel.BLOCKED
        !usableFix -> GpsIndicatorLevel.SEARCHING
        // Accuracy that is null, or not above zero, is never good. For a usable fix, 15 m gives
        // GOOD and 25 m gives WEAK.
        snapshot.accuracyMeters.isGoodAccuracy() -> GpsIndicatorLevel.GOOD
        else -> GpsIndicatorLevel.WEAK
    }
    return GpsIndicatorState(
        level = level,
        accuracyMeters = snapshot.accuracyMeters.usableAccuracy().takeIf { usableFix },
        action = gpsActionFor(reason, retry),
        overlayReason = reason,
        attention = level == GpsIndicatorLevel.SEARCHING && noFixElapsed >= GPS_FIRST_FIX_GRACE_MS,
    )
}

private fun Double?.usableAccuracy(): Double? = this?.takeIf { it > 0.0 }

private fun Double?.isGoodAccuracy(): Boolean =
    usableAccuracy()?.let { it <= GPS_GOOD_ACCURACY_M } == true

/**
 * This is null whenever the indicator has no reason, which includes every usable fix.
 */
internal fun gpsOverlayState(
    permissions: PermissionReport,
    snapshot: GpsFixSnapshot,
    retry: GpsRetryState = GpsRetryState.IDLE,
): GpsOverlayState? =
    gpsIndicatorState(permissions, snapshot, retry).overlayReason?.let { reason ->
        GpsOverlayState(reason = reason, retry = retry)
    }
