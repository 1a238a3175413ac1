/*
 * Translates the map screen's GPS indicator state into the chip shown by the shared AR quality
 * HUD, and loads the localized strings that HUD uses. arCamGpsChip takes the chip level from
 * arQualityLevel and builds the value from the accuracy or the block reason. arCamQualityLabels
 * must run in composition because it reads string resources, and it turns the two format strings
 * into formatting lambdas.
 */
package app.valrodex.app.ui.arcam

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.valrodex.app.R
import app.valrodex.app.ui.map.GpsIndicatorLevel
import app.valrodex.app.ui.map.GpsIndicatorState
import app.valrodex.app.ui.map.GpsOverlayReason
import app.valrodex.ar.ui.ArQualityChip
import app.valrodex.ar.ui.ArQualityLabels
import app.valrodex.ar.ui.ArQualityLevel
import app.valrodex.ar.ui.ArQualityValue
import kotlin.math.roundToInt

/**
 * Maps the map screen's GPS indicator level onto the shared quality HUD chip level.
 */
private fun arQualityLevel(level: GpsIndicatorLevel): ArQualityLevel = when (level) {
    GpsIndicatorLevel.GOOD -> ArQualityLevel.GOOD
    GpsIndicatorLevel.WEAK -> ArQualityLevel.WEAK
    // Searching is shown with the neutral level rather than as a weak signal.
    GpsIndicatorLevel.SEARCHING -> ArQualityLevel.NEUTRAL
    GpsIndicatorLevel.BLOCKED -> ArQualityLevel.BLOCKED
}

/**
 * Level and value are both derived from state.level; for example, GOOD with an accuracy of 12.6 m
 * gives level GOOD and value Meters(13), while WEAK with no accuracy gives AccuracyUnknown.
 */
internal fun arCamGpsChip(state: GpsIndicatorState): ArQualityChip = ArQualityChip(
    level = arQualityLevel(state.level),
    value = when (state.level) {
        GpsIndicatorLevel.GOOD, GpsIndicatorLevel.WEAK -> {
            val meters = state.accuracyMeters
            if (meters != null) ArQualityValue.Meters(meters.roundToInt()) else ArQualityValue.AccuracyUnknown
        }

        GpsIndicatorLevel.SEARCHING -> ArQualityValue.Searching

        // A blocked state is shown by its overlay reason: location services off becomes Off, and a
        // permission problem becomes NoAccess.
        GpsIndicatorLevel.BLOCKED -> when (state.overlayReason) {
            GpsOverlayReason.LOCATION_OFF -> ArQualityValue.Off
            GpsOverlayReason.PERMISSION -> ArQualityValue.NoAccess
            // A blocked state without a reason is shown as "no access".
            null -> ArQualityValue.NoAccess
        }
    },
)

@Composable
internal fun arCamQualityLabels(): ArQualityLabels {
    // Format strings are read here in composition and only captured by the lambdas below, so those
    // lambdas can be called later without reading resources.
    val gpsAccuracyFormat = stringResource(R.string.map_gps_indicator_accuracy)
    val headingDegreesFormat = stringResource(R.string.ar_quality_degrees)
    return ArQualityLabels(
        gpsPrefix = stringResource(R.string.map_gps_indicator_prefix),
        vpsPrefix = stringResource(R.string.ar_quality_vps_prefix),
        headingPrefix = stringResource(R.string.ar_quality_heading_prefix),
        metersFormat = { meters -> gpsAccuracyFormat.format(meters) },
        degreesFormat = { degrees -> headingDegreesFormat.format(degrees) },
        accuracyUnknown = stringResource(R.string.map_gps_indicator_accuracy_unknown),
        noAccess = stringResource(R.string.map_gps_indicator_no_access),
        off = stringResource(R.string.map_gps_indicator_services_off),
        none = stringResource(R.string.ar_quality_none),
        searching = stringResource(R.string.ar_quality_searching),
        checking = stringResource(R.string.ar_quality_vps_checking),
        available = stringResource(R.string.ar_quality_vps_available),
        uncertain = stringResource(R.string.ar_quality_heading_uncertain),
        noAnswer = stringResource(R.string.ar_quality_vps_error),
    )
}
