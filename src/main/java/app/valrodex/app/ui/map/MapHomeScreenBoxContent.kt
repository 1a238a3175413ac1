/*
 * Draws the overlays that float over the map home screen inside a BoxWithConstraints: an
 * active-tour chip at the top with an exit confirmation, a bottom-end column of approach,
 * external-navigation and recenter controls, a centred GPS permission overlay and a message banner
 * at the bottom start. MapHomeScreenBoxContent works out one bottom inset from whichever bottom
 * panel is showing. It passes that inset to both the control column and the banner, so they sit
 * above the panel. Everything shown is read from MapHomeViewModel and the passed parameters. Taps
 * call back into the view model or into openExternalNavigation. ApproachRoute.summaryLine builds
 * the distance and time line for the approach card.
 */
package app.valrodex.app.ui.map

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.valrodex.app.R
import app.valrodex.app.ui.settings.PermissionReport
import app.valrodex.core.geo.TravelTimeEstimator
import app.valrodex.core.model.ApproachRoute
import app.valrodex.core.model.PointDto
import app.valrodex.core.model.RouteDto
import app.valrodex.core.model.RouteRunDto
import app.valrodex.core.settings.UserSettings

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState

import kotlin.math.ceil

/**
 * Shows the GPS overlay centred in the box. The action the overlay passes to onAction is
 * forwarded unchanged as the last argument of handleGpsAction.
 */
@Composable
private fun BoxScope.MapHomeScreenGpsDenied(
    report: PermissionReport,
    viewModel: MapHomeViewModel,
    gpsPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
) {
    // fixSnapshot and retry are passed as lambdas, so the overlay reads the current view-model
    // values each time it calls them rather than values captured at this call.
    MapGpsOverlay(
        permissions = report,
        fixSnapshot = { viewModel.gpsFixSnapshot },
        retry = { viewModel.gpsRetry },
        onAction = {
            handleGpsAction(
                viewModel = viewModel,
                gpsPermissionLauncher = gpsPermissionLauncher,
                context = context,
                it,
            )
        },
        modifier = Modifier.align(Alignment.Center),
    )
}

/**
 * Shows at most one message in a rounded, nearly opaque card at the bottom start. The card is
 * lifted by bottomPadding and capped at 78% of the box width. Nothing is drawn when no message
 * applies.
 */
@Composable
private fun BoxWithConstraintsScope.MapHomeScreenErrorBanner(
    bottomPadding: Dp,
    approachTarget: NavTarget?,
    approachTargetLabel: String?,
    context: Context,
    settingsState: State<UserSettings>,
    chooserTitle: String?,
    viewModel: MapHomeViewModel,
) {
    val error = viewModel.mapError
    val notice = viewModel.mapNotice
    // The order sets priority: loading text beats an error, and an error beats a notice. For
    // example, with routeLoading true and mapError set, only the loading text appears.
    val message: String? = when {
        viewModel.routeLoading -> stringResource(R.string.map_route_loading)
        error != null -> mapMessageText(error)
        notice != null -> mapMessageText(notice)
        else -> null
    }
    if (message != null) {
        // A non-null externalError marks the one error case that offers a way out through external
        // navigation.
        val externalError = viewModel.mapError as? MapMessage.ApproachNeedsExternal
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(bottom = bottomPadding)
                .widthIn(max = maxWidth * 0.78f)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.94f))
                .padding(12.dp),
        ) {
            Text(
                text = message,
                style = MaterialTheme.typography.bodySmall,
                color = when {
                    externalError != null -> MaterialTheme.colorScheme.onSurface
                    viewModel.mapError != null -> MaterialTheme.colorScheme.error
                    viewModel.mapNotice != null -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
            )

            // The button needs both the external-navigation error and a target. The label is
            // checked only inside the click.
            if (externalError != null && approachTarget != null) {
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = {
                        val target = approachTarget
                        val label = approachTargetLabel
                        if (target != null && label != null) {
                            context.openExternalNavigation(
                                chooserTitle = chooserTitle,
                                viewModel = viewModel,
                                settings = settingsState.value,
                                target = target,
                                label = label,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.map_open_external_navigation)) }
            }
        }
    }
}

/**
 * Composes every map overlay for the home screen. routePanelHeightDp and pointPanelHeightDp hold
 * the measured heights of the bottom panels. A value of 0.dp is treated as not yet measured.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
internal fun BoxWithConstraintsScope.MapHomeScreenBoxContent(
    selectedRoute: RouteDto?,
    selectedPoint: PointDto?,
    approach: ApproachRoute?,
    viewModel: MapHomeViewModel,
    activeRun: RouteRunDto?,
    activeRunTotalStops: Int,
    activeRunDoneStops: Int,
    locationPermissions: MultiplePermissionsState,
    permissionReport: PermissionReport,
    gpsPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    settingsState: State<UserSettings>,
    navChooserTitle: String?,
    approachTarget: NavTarget?,
    approachTargetLabel: String?,
    routePanelHeightDp: MutableState<Dp>,
    pointPanelHeightDp: MutableState<Dp>,
) {
        // Keeps the floating controls and banner above whichever bottom panel is showing.
        val bottomInset = when {
            // Route panel wins over point panel, which wins over the approach state. An unmeasured
            // route panel (0.dp) gives 168 + 14 = 182.dp, and a measured 200.dp gives 214.dp. The
            // extra 14.dp is a gap above the panel.
            selectedRoute != null ->
                (routePanelHeightDp.value.takeIf { it > 0.dp } ?: 168.dp) + 14.dp
            // PointPanelHeightFallback takes the place of 168.dp when the point panel has not been
            // measured yet.
            selectedPoint != null ->
                (pointPanelHeightDp.value.takeIf { it > 0.dp } ?: PointPanelHeightFallback) + 14.dp
            // With no panel open, a fixed 72.dp still lifts the controls while an approach or an
            // external-navigation prompt is present.
            approach != null ||
                viewModel.mapError is MapMessage.ApproachNeedsExternal -> 72.dp
            else -> 0.dp
        }

        // The tour chip and its dialog exist only while activeRun is non-null. Because
        // showExitDialog is remembered inside this branch, it resets to false whenever the run
        // goes away and comes back.
        activeRun?.let { run ->
            var showExitDialog by remember { mutableStateOf(false) }
            // With a positive total the chip shows done and total counts; with 0 stops it uses the
            // short form. The name falls back from run.routeName to the selected route's name, and
            // then to an empty string.
            val tourLabel = if (activeRunTotalStops > 0) {
                stringResource(
                    R.string.tour_active_chip,
                    run.routeName ?: selectedRoute?.name ?: "",
                    activeRunDoneStops,
                    activeRunTotalStops,
                )
            } else {
                stringResource(R.string.tour_active_chip_short, run.routeName ?: selectedRoute?.name ?: "")
            }
            Row(
                modifier =
                    Modifier
                        .align(Alignment.TopCenter)
                        .widthIn(max = maxWidth * 0.94f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.92f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f, fill = false) lets the one-line label shrink so the close icon always
                // keeps its room. Tapping the label reopens the route of the running tour by its
                // routeId.
                Text(
                    text = tourLabel,
                    modifier =
                        Modifier
                            .weight(1f, fill = false)
                            .clickable { viewModel.openRoute(run.routeId) }
                            .padding(start = 14.dp, top = 8.dp, bottom = 8.dp, end = 8.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The close icon only opens the confirmation; it does not end the tour itself.
                Icon(
                    Icons.Filled.Close,
                    stringResource(R.string.tour_exit),
                    tint = MaterialTheme.colorScheme.onPrimary,
                    modifier =
                        Modifier
                            .clickable { showExitDialog = true }
                            .padding(start = 4.dp, top = 8.dp, bottom = 8.dp, end = 12.dp)
                            .size(16.dp),
                )
            }
            if (showExitDialog) {
                // Only the confirm button calls exitTour, and it then closes the dialog.
                // Dismissing the dialog or pressing the second button just closes it and leaves
                // the tour running.
                AlertDialog(
                    onDismissRequest = { showExitDialog = false },
                    title = { Text(stringResource(R.string.tour_exit_confirm_title)) },
                    text = { Text(stringResource(R.string.tour_exit_confirm_body)) },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                viewModel.exitTour()
                                showExitDialog = false
                            },
                        ) { Text(stringResource(R.string.tour_exit_confirm_yes)) }
                    },
                    dismissButton = {
                        TextButton(onClick = { showExitDialog = false }) {
                            Text(stringResource(R.string.tour_exit_confirm_no))
                        }
                    },
                )
            }
        }

        // The right-hand controls stack upward from the bottom end, 12.dp apart, above the same
        // inset the banner uses.
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(bottom = bottomInset),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // An ApproachNeedsExternal error alone is not enough; a target must also exist before
            // the approach area is shown.
            val needsExternal =
                viewModel.mapError is MapMessage.ApproachNeedsExternal && approachTarget != null
            val showApproach = approach != null || needsExternal
            AnimatedVisibility(
                visible = showApproach,
                enter = fadeIn() + slideInVertically { it / 2 },
                exit = fadeOut() + slideOutVertically { it / 2 },
            ) {
                // The card reads viewModel.approach, not the approach parameter. When only
                // needsExternal made the area visible and the view model holds no approach, the
                // area is visible but empty.
                val a = viewModel.approach
                if (a != null) {
                    // The destination name is looked up among viewModel.routes by toRouteId. If no
                    // route matches, the literal "Destination" is shown.
                    val destName = viewModel.routes.firstOrNull { it.id == a.toRouteId }?.name ?: "Destination"
                    Card(
                        modifier = Modifier.widthIn(max = 320.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
                        ),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.secondary),
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(
                                stringResource(R.string.map_approach_to_start),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.secondary,
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                stringResource(R.string.map_approach_to_target, destName),
                                style = MaterialTheme.typography.titleSmall,
                                maxLines = 1,
                            )
                            Text(
                                a.summaryLine(),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Spacer(Modifier.height(8.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Navigate starts guidance along the approach. Cancel ends
                                // planning and, through clearApproach = true, also drops the
                                // computed approach.
                                TextButton(onClick = { viewModel.startApproachNavigation() }) {
                                    Text(stringResource(R.string.route_navigate))
                                }
                                TextButton(onClick = {
                                    viewModel.cancelApproachPlanning(clearApproach = true)
                                }) {
                                    Text(stringResource(R.string.common_cancel))
                                }
                            }
                        }
                    }
                }
            }
            // Visible only when a target exists and the approach area is showing. So with both an
            // approach and a target, this card stacks under the approach card.
            AnimatedVisibility(
                visible = approachTarget != null && showApproach,
                enter = fadeIn() + slideInVertically { it / 2 },
                exit = fadeOut() + slideOutVertically { it / 2 },
            ) {
                if (approachTarget != null) {
                    // The fallback string is for display only. The button below still needs a
                    // non-null approachTargetLabel to act.
                    val label =
                        approachTargetLabel
                            ?: stringResource(R.string.map_nav_destination_fallback)
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
                        ),
                        border = BorderStroke(
                            androidx.compose.ui.unit.Dp.Hairline,
                            MaterialTheme.colorScheme.secondary,
                        ),
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(
                                stringResource(R.string.map_open_in_phone_maps),
                                style = MaterialTheme.typography.labelLarge,
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                stringResource(R.string.map_approach_to_target, label),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Spacer(Modifier.height(8.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                Button(
                                    onClick = {
                                        val target = approachTarget
                                        val destLabel = approachTargetLabel
                                        if (target != null && destLabel != null) {
                                            context.openExternalNavigation(
                                                chooserTitle = navChooserTitle,
                                                viewModel = viewModel,
                                                settings = settingsState.value,
                                                target = target,
                                                label = destLabel,
                                            )
                                        }
                                    },
                                ) { Text(stringResource(R.string.map_open_external_navigation)) }
                                // Cancel here clears only the external-navigation prompt through
                                // the view model. It does not cancel approach planning as the
                                // other card's cancel does.
                                TextButton(onClick = { viewModel.clearApproachExternalPrompt() }) {
                                    Text(stringResource(R.string.common_cancel))
                                }
                            }
                        }
                    }
                }
            }
            // The recenter button appears only when every location permission is granted, the map
            // is not following the user, and no route or point is selected.
            AnimatedVisibility(
                visible =
                    locationPermissions.allPermissionsGranted &&
                        !viewModel.followUser &&
                        selectedRoute == null &&
                        selectedPoint == null,
                enter = fadeIn() + slideInVertically { it / 2 },
                exit = fadeOut() + slideOutVertically { it / 2 },
            ) {
                // recenter is passed as a method reference, so each tap calls it on the same view
                // model.
                FloatingActionButton(
                    onClick = viewModel::recenter,
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ) {
                    Icon(Icons.Filled.MyLocation, null)
                }
            }
        }

        // It is placed after the control column, so in the Box the GPS overlay draws on top of the
        // chip and the controls.
        MapHomeScreenGpsDenied(
            report = permissionReport,
            viewModel = viewModel,
            gpsPermissionLauncher = gpsPermissionLauncher,
            context = context,
        )
        // The banner is composed last, so it draws above the other overlays. It uses bottomInset,
        // so it clears the open bottom panel just as the controls do.
        MapHomeScreenErrorBanner(
            bottomPadding = bottomInset,
            approachTarget = approachTarget,
            approachTargetLabel = approachTargetLabel,
            context = context,
            settingsState = settingsState,
            chooserTitle = navChooserTitle,
            viewModel = viewModel,
        )
}

/** One line for the approach card: the walking distance and time, e.g. "1.2 km · 15 min". */
internal fun ApproachRoute.summaryLine(): String {
    // Minutes are rounded up and never drop below 1. For example, 61 seconds gives ceil(1.017) = 2
    // min, and 0 seconds gives 0, which is raised to 1 min.
    val minutes = ceil(durationSecondsFoot / 60.0).toInt().coerceAtLeast(1)
    // The distance is formatted by TravelTimeEstimator and joined to the minutes with a middle
    // dot.
    return "${TravelTimeEstimator.formatDistanceMeters(distanceMeters)} · $minutes min"
}
