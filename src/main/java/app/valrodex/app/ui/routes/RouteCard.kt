/*
 * Renders one entry of the routes list as a clickable card. RouteCard reads the route from the
 * NearbyRoute and fills a spaced column of texts, with pillText, durationText and distanceText
 * turning RoutesFormat values into localized or unit-suffixed strings. Optional parts drop out
 * when their value is null or blank, so a sparse route gives a shorter card instead of empty
 * lines. No state is kept, and every value is recomputed from item and travelMode on each
 * composition.
 */
package app.valrodex.app.ui.routes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.valrodex.app.R
import app.valrodex.core.geo.TravelTimeEstimator
import app.valrodex.core.settings.TravelMode

/**
 * One route in the list: name, city, description, pills, then the travel time for [travelMode],
 * the route length, the number of points and how far its start is. The nearest card is tinted.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RouteCard(
    item: NearbyRoute,
    travelMode: TravelMode,
    isNearest: Boolean,
    onOpenRouteOnMap: () -> Unit,
) {
    val route = item.route
    Card(
        onClick = onOpenRouteOnMap,
        modifier = Modifier.fillMaxWidth(),
        colors = if (isNearest) {
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        } else {
            CardDefaults.cardColors()
        },
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(route.name, style = MaterialTheme.typography.titleMedium)
            RoutesFormat.cityLabel(route.city)?.let {
                Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // A null or blank description is skipped, and a long one is cut to two lines with an
            // ellipsis.
            route.description?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            val pills = RoutesFormat.pills(route)
            // The FlowRow wraps pills onto more lines when they don't fit. It is composed only
            // when there is at least one pill.
            if (pills.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    pills.forEach { RoutePill(pillText(it)) }
                }
            }
            // Each of the three parts is null when unknown, and listOfNotNull drops it. The travel
            // time goes when TravelTimeEstimator returns null, and the length goes when
            // distanceText gives null.
            val meta = listOfNotNull(
                TravelTimeEstimator.minutes(
                    route.distanceMeters, route.durationSeconds, travelMode, route.estimatedMinutes, route.stopCount,
                )?.let { durationText(it) },
                distanceText(route.distanceMeters)?.let { stringResource(R.string.routes_meta_route_distance) + " " + it },
                (route.stopCount ?: route.stops.size.takeIf { it > 0 })?.let {
                    // The count is route.stopCount when set, otherwise the number of stops if it
                    // is positive. So a null stopCount with 4 stops shows 4 points, a null
                    // stopCount with no stops shows nothing, and an explicit stopCount of 0 is
                    // still shown. The same number picks the plural form and fills the text.
                    pluralStringResource(R.plurals.routes_meta_points, it, it)
                },
            )
            if (meta.isNotEmpty()) {
                Text(meta.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            }
            // item.distanceMeters is how far the route's start is, which differs from
            // route.distanceMeters, the route length shown above.
            distanceText(item.distanceMeters)?.let {
                Text(
                    stringResource(R.string.routes_away, it),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

@Composable
private fun RoutePill(text: String) {
    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(text, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The when is an expression with no else branch, so a new pill type or enum value fails to compile
 * until it is mapped here.
 */
@Composable
private fun pillText(pill: RoutesFormat.Pill): String = when (pill) {
    is RoutesFormat.Pill.DifficultyPill -> stringResource(
        when (pill.difficulty) {
            RoutesFormat.Difficulty.EASY -> R.string.routes_pill_easy
            RoutesFormat.Difficulty.MEDIUM -> R.string.routes_pill_medium
            RoutesFormat.Difficulty.HARD -> R.string.routes_pill_hard
        },
    )
    is RoutesFormat.Pill.LengthPill -> stringResource(
        when (pill.length) {
            RoutesFormat.LengthClass.SHORT -> R.string.routes_pill_short
            // Medium length shows the same routes_pill_medium text as medium difficulty.
            RoutesFormat.LengthClass.MEDIUM -> R.string.routes_pill_medium
            RoutesFormat.LengthClass.LONG -> R.string.routes_pill_long
        },
    )
    is RoutesFormat.Pill.TagPill -> pill.tag
    // SponsorPill is matched by equality rather than with is, as a single object. Tag pills show
    // their tag text unchanged.
    RoutesFormat.Pill.SponsorPill -> stringResource(R.string.routes_pill_sponsored)
}

@Composable
private fun durationText(minutes: Int): String {
    // RoutesFormat.duration picks the template and splits the minutes into the parts that template
    // uses.
    val d = RoutesFormat.duration(minutes)
    return when (d.template) {
        RoutesFormat.DurationTemplate.MINUTES -> stringResource(R.string.routes_duration_minutes, d.minutes)
        RoutesFormat.DurationTemplate.HOURS -> stringResource(R.string.routes_duration_hours, d.hours)
        RoutesFormat.DurationTemplate.HOURS_MINUTES ->
            stringResource(R.string.routes_duration_hours_minutes, d.hours, d.minutes)
    }
}

/** [RoutesFormat.formatMeters] gives the bare number; the unit follows from the same 1 km bound. */
private fun distanceText(meters: Double?): String? =
    RoutesFormat.formatMeters(meters)?.let { if (meters!! < 1000.0) "$it m" else "$it km" }
