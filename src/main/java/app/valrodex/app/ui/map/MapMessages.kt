package app.valrodex.app.ui.map

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.valrodex.app.R
import app.valrodex.app.ui.common.errorText
import app.valrodex.core.geo.TravelTimeEstimator
import app.valrodex.core.network.ApiException
import java.io.IOException

/**
 * Renders [MapMessage]s and [NavLabel]s into localized text. The structured
 * values carry only data; turning them into translatable strings happens here.
 */
@Composable
internal fun navLabelText(label: NavLabel): String = when (label) {
    // Sentences come from string resources with arguments, never from concatenation.
    is NavLabel.RouteStart -> stringResource(R.string.map_nav_label_route_start, label.routeName)
    is NavLabel.Point ->
        label.name.ifBlank { stringResource(R.string.map_nav_destination_fallback) }
}

/**
 * The when has no else branch, so every new MapMessage case must get its text here or this stops
 * compiling.
 */
@Composable
fun mapMessageText(message: MapMessage): String = when (message) {
    MapMessage.RouteCompleted -> stringResource(R.string.map_notice_route_completed)
    MapMessage.RouteAbandoned -> stringResource(R.string.map_notice_route_abandoned)
    MapMessage.ApproachArrived -> stringResource(R.string.map_notice_approach_arrived)
    is MapMessage.FindCollected -> stringResource(R.string.map_notice_collected, message.pointName)
    MapMessage.FindMissing -> stringResource(R.string.map_notice_find_missing)
    MapMessage.ArStartFailed -> stringResource(R.string.map_notice_ar_start_failed)

    // The navigate and start cases need separate strings because each names the action that needs
    // location.
    MapMessage.LocationNeededForApproach ->
        stringResource(R.string.map_error_enable_location_navigate)
    MapMessage.LocationNeededForStart -> stringResource(R.string.map_error_enable_location_start)
    MapMessage.RouteMissingStart -> stringResource(R.string.map_error_route_missing_start)
    MapMessage.NoExternalNavigationApp -> stringResource(R.string.map_error_no_navigation_app)
    is MapMessage.ApproachFailed -> message.cause.causeTextOr(R.string.map_error_approach_failed)
    is MapMessage.ApproachNeedsExternal ->
        stringResource(
            R.string.map_error_approach_offline,
            TravelTimeEstimator.formatDistanceMeters(message.crowFliesMeters),
        )
    is MapMessage.RouteLoadFailed -> message.cause.causeTextOr(R.string.map_error_route_load_failed)
    is MapMessage.StartedButFirstStopFailed ->
        stringResource(R.string.map_error_start_stop_failed, errorText(message.cause))
    is MapMessage.OperationFailed -> errorText(message.cause)
}

/**
 * Text for a failure cause: no connection for network errors, a dedicated
 * string for known API codes, otherwise the server's own message, and
 * finally the caller-supplied [fallbackRes] for this operation.
 */
@Composable
private fun Throwable?.causeTextOr(@StringRes fallbackRes: Int): String {
    // Checked before the ApiException cast, so any transport failure shows the no-connection text,
    // whatever fallback the caller passed.
    if (this is IOException) return stringResource(R.string.error_no_connection)
    // A null cause or a non-API throwable gives a null code, which reaches the else branch and
    // ends at fallbackRes.
    val apiException = this as? ApiException
    // Known codes use app strings and ignore the server message. An unknown code uses
    // serverMessage, or fallbackRes when that is null.
    return when (apiException?.code) {
        "network_error" -> stringResource(R.string.error_no_connection)
        "unauthorized" -> stringResource(R.string.error_unauthorized)
        "pack_required" -> stringResource(R.string.error_pack_required)
        "puzzle_wrong" -> stringResource(R.string.error_puzzle_wrong)
        else -> apiException?.serverMessage ?: stringResource(fallbackRes)
    }
}
