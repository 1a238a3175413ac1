/*
 * Shows GPS health on the map in two ways: a centered card that appears while location is blocked,
 * and a compact tappable chip that reports fix quality. Both composables take a permission report
 * plus lambdas for the fix snapshot and retry state, and pass them to gpsOverlayState or
 * gpsIndicatorState to decide what to show. The chosen GpsOverlayAction goes back through onAction
 * when the card button or the chip is tapped. Card copy is chosen per reason, while button labels
 * come from gpsOverlayActionLabel, which both views share. Both views fade over GpsOverlayFadeMs.
 */
package app.valrodex.app.ui.map

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.LocationDisabled
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.valrodex.app.R
import app.valrodex.app.ui.settings.PermissionFixTarget
import app.valrodex.app.ui.settings.PermissionReport
import app.valrodex.app.ui.settings.buttonRes
import app.valrodex.ar.ui.IconTileStyle
import app.valrodex.ar.ui.isDarkIconTileTheme
import kotlin.math.roundToInt

/**
 * Centered GPS overlay + compact quality chip. Card copy comes from [gpsOverlayContent].
 */

private const val GpsOverlayFadeMs = 220

/**
 * Passed to fillMaxWidth, so the card spans 86% of the parent width and leaves about 7% on each
 * side.
 */
private val GpsOverlayMaxWidthFraction = 0.86f

/**
 * The card scales from 94% to full size on enter and back to 94% on exit, alongside the 220 ms
 * fade.
 */
private const val GpsOverlayScaleFrom = 0.94f

private val GpsOverlayCornerRadius = 20.dp

private val GpsOverlayBorderWidth = 2.dp

private val GpsOverlayPadding = 22.dp

private val GpsOverlayElevation = 12.dp

private val GpsOverlayIconSize = 48.dp

private val GpsOverlayTitleGap = 12.dp

private val GpsOverlayBodyGap = 6.dp

private val GpsOverlayActionGap = 18.dp

private val GpsOverlayActionHeight = 48.dp

@Composable
internal fun MapGpsOverlay(
  permissions: PermissionReport,
  fixSnapshot: () -> GpsFixSnapshot,
  retry: () -> GpsRetryState,
  onAction: (GpsOverlayAction) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Both providers run on every recomposition; a null result from gpsOverlayState means the card
  // should be hidden.
  val snapshot = fixSnapshot()
  val retryState = retry()
  val state = gpsOverlayState(permissions, snapshot, retryState)
  // Keeps the last shown state so the card can still render while animating out.
  val latched = remember { mutableStateOf<GpsOverlayState?>(null) }
  // Only non-null states overwrite the latch, so the exit animation keeps drawing the last card
  // instead of an empty box. If the first composition already has a null state, the latch stays
  // null and nothing renders.
  if (state != null) latched.value = state
  Box(contentAlignment = Alignment.Center, modifier = modifier) {
    // Visibility follows the live state, while the content below reads the latched copy.
    AnimatedVisibility(
      visible = state != null,
      enter =
        fadeIn(tween(GpsOverlayFadeMs)) +
          scaleIn(tween(GpsOverlayFadeMs), initialScale = GpsOverlayScaleFrom),
      exit =
        fadeOut(tween(GpsOverlayFadeMs)) +
          scaleOut(tween(GpsOverlayFadeMs), targetScale = GpsOverlayScaleFrom),
    ) {
      // During exit this renders the stale latched entry, so its button can still send the old
      // action until the fade completes.
      latched.value?.let { entry -> GpsOverlayCard(entry, onAction) }
    }
  }
}

/** Modal-style card with an error-tinted border. */
@Composable
private fun GpsOverlayCard(state: GpsOverlayState, onAction: (GpsOverlayAction) -> Unit) {
  // The reason picks the icon and copy, while state.action separately picks the button, so the
  // same reason can come with different buttons.
  val content = gpsOverlayContent(state.reason)
  val scheme = MaterialTheme.colorScheme
  Card(
    modifier = Modifier.fillMaxWidth(GpsOverlayMaxWidthFraction),
    shape = RoundedCornerShape(GpsOverlayCornerRadius),
    colors = CardDefaults.cardColors(containerColor = scheme.surface),
    elevation = CardDefaults.cardElevation(defaultElevation = GpsOverlayElevation),
    border = BorderStroke(GpsOverlayBorderWidth, scheme.error),
  ) {
    Column(
      modifier = Modifier.padding(GpsOverlayPadding),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.Top,
    ) {
      // The icon is decorative and has no content description; the title text carries the meaning
      // for accessibility.
      Icon(
        imageVector = content.icon,
        contentDescription = null,
        modifier = Modifier.size(GpsOverlayIconSize),
        tint = scheme.error,
      )
      Spacer(Modifier.height(GpsOverlayTitleGap))
      Text(
        text = stringResource(content.titleRes),
        color = scheme.onSurface,
        style = MaterialTheme.typography.titleMedium,
        textAlign = TextAlign.Center,
      )
      Spacer(Modifier.height(GpsOverlayBodyGap))
      Text(
        text = stringResource(content.bodyRes),
        color = scheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center,
      )
      Spacer(Modifier.height(GpsOverlayActionGap))
      // The button fills the card's padded width at 48 dp and sends the state's action unchanged.
      Button(
        onClick = { onAction(state.action) },
        modifier = Modifier.fillMaxWidth().height(GpsOverlayActionHeight),
      ) { Text(text = stringResource(gpsOverlayActionLabel(state.action))) }
    }
  }
}

/** Card icon + copy per degraded reason. */
private fun gpsOverlayContent(reason: GpsOverlayReason) =
  when (reason) {
    // The permission body reuses the map's location permission banner string rather than an
    // overlay-specific one.
    GpsOverlayReason.PERMISSION ->
      GpsOverlayContent(
        Icons.Filled.Block,
        R.string.map_gps_overlay_permission_title,
        R.string.map_location_permission_banner,
      )
    GpsOverlayReason.LOCATION_OFF ->
      GpsOverlayContent(
        Icons.Filled.LocationDisabled,
        R.string.map_gps_overlay_services_title,
        R.string.map_gps_overlay_services_body,
      )
  }

/** Action button label per action. */
internal fun gpsOverlayActionLabel(action: GpsOverlayAction): Int =
  when (action) {
    GpsOverlayAction.RETRY -> R.string.map_gps_overlay_retry
    GpsOverlayAction.REQUEST_PERMISSION -> R.string.map_gps_overlay_allow
    // Both settings actions borrow the label from PermissionFixTarget.buttonRes, so their wording
    // matches the settings screen's fix buttons.
    GpsOverlayAction.OPEN_APP_SETTINGS -> PermissionFixTarget.APP_SETTINGS.buttonRes()
    GpsOverlayAction.OPEN_LOCATION_SETTINGS -> PermissionFixTarget.LOCATION_SETTINGS.buttonRes()
  }

// ---- quality indicator chip -------------------------------------------------

/** Alpha of the chip background, translucent over the map. */
const val GpsIndicatorChipAlpha = 0.94f

/** Gap between the chip's prefix and its state text. */
val GpsIndicatorGap = 6.dp

/** Chip corner radius. */
val GpsIndicatorChipCorner = 10.dp

/** Horizontal chip padding. */
val GpsIndicatorChipPaddingH = 10.dp

/**
 * Vertical chip padding, which is counted twice in GpsIndicatorChipHeight.
 */
val GpsIndicatorChipPaddingV = 6.dp

/** Height of the chip's content box. */
val GpsIndicatorChipContentHeight = 16.dp

/**
 * 16 + 6 + 6 = 28 dp. It is used as the chip's minimum height, so a shorter text line still gives
 * a 28 dp chip.
 */
val GpsIndicatorChipHeight =
  GpsIndicatorChipContentHeight + GpsIndicatorChipPaddingV + GpsIndicatorChipPaddingV

/** Letter spacing of the chip prefix. */
val GpsIndicatorPrefixTracking = 1.2.sp

/**
 * Compact chip: prefix + colour-coded state line. Tapping it triggers the
 * state's action.
 */
@Composable
internal fun GpsQualityIndicator(
  permissions: PermissionReport,
  fixSnapshot: () -> GpsFixSnapshot,
  retry: () -> GpsRetryState,
  onAction: (GpsOverlayAction) -> Unit,
  modifier: Modifier = Modifier,
) {
  val retryState = retry()
  val snapshot = fixSnapshot()
  val state = gpsIndicatorState(permissions, snapshot, retryState)
  val color = gpsIndicatorColor(state)
  val prefix = stringResource(R.string.map_gps_indicator_prefix)
  // The label is empty only when the level is SEARCHING and no retry is running. That case changes
  // both the accessible name and the row layout below.
  val label = gpsIndicatorLabel(state, retryState)
  // Accessible name: the state line when present, otherwise the prefix.
  val stateLabel =
    if (label.isEmpty()) prefix else stringResource(R.string.map_gps_indicator_a11y, label)
  // Because the chip merges its semantics, this one string replaces the visible texts for screen
  // readers. It combines the state label with the same action label the card button would show.
  val actionA11y =
    stringResource(
      R.string.map_gps_indicator_a11y_action,
      stateLabel,
      stringResource(gpsOverlayActionLabel(state.action)),
    )
  // Unlike the card, the chip has no latch: it is always composed, state.visible alone controls
  // the fade, and the exiting chip still shows the current state.
  AnimatedVisibility(
    visible = state.visible,
    modifier = modifier,
    enter = fadeIn(tween(GpsOverlayFadeMs)),
    exit = fadeOut(tween(GpsOverlayFadeMs)),
  ) {
    // Modifier order matters here. Clip comes before background so the tint is rounded, and
    // clickable and heightIn come before padding so the touch target and the 28 dp minimum include
    // the padding.
    val rowModifier =
      Modifier.clip(RoundedCornerShape(GpsIndicatorChipCorner))
        .background(MaterialTheme.colorScheme.surface.copy(alpha = GpsIndicatorChipAlpha))
        .clickable { onAction(state.action) }
        .heightIn(min = GpsIndicatorChipHeight)
        .padding(
          horizontal = GpsIndicatorChipPaddingH,
          vertical = GpsIndicatorChipPaddingV,
        )
        .semantics(mergeDescendants = true) { contentDescription = actionA11y }
    Row(
      modifier = rowModifier,
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      Text(
        text = prefix,
        color = color,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = GpsIndicatorPrefixTracking,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
      )
      // The gap and label are added only when there is text, so a prefix-only chip has no trailing
      // space.
      if (label.isNotEmpty()) {
        Spacer(Modifier.width(GpsIndicatorGap))
        Text(text = label, color = color, maxLines = 1, style = MaterialTheme.typography.labelMedium)
      }
    }
  }
}

/**
 * Per-state chip tint from the icon tile palette and the colour scheme.
 */
@Composable
private fun gpsIndicatorColor(state: GpsIndicatorState): Color {
  val scheme = MaterialTheme.colorScheme
  val dark = isDarkIconTileTheme()
  return when (state.level) {
    // GOOD and WEAK take their colours from the icon tile palette for the current tile theme, not
    // from the Material scheme.
    GpsIndicatorLevel.GOOD -> IconTileStyle.colors(dark).glyph
    GpsIndicatorLevel.WEAK -> IconTileStyle.targetRing(dark)
    // The attention flag turns a searching chip from a neutral tint into the error colour.
    GpsIndicatorLevel.SEARCHING -> if (state.attention) scheme.error else scheme.onSurfaceVariant
    GpsIndicatorLevel.BLOCKED -> scheme.error
  }
}

/**
 * State-line copy per level and retry state.
 */
@Composable
private fun gpsIndicatorLabel(state: GpsIndicatorState, retryState: GpsRetryState): String =
  when (state.level) {
    GpsIndicatorLevel.GOOD,
    GpsIndicatorLevel.WEAK ->
      state.accuracyMeters?.let {
        // Accuracy is rounded to whole metres, so 12.6 becomes 13. A null accuracy falls through
        // to the "unknown" string.
        stringResource(R.string.map_gps_indicator_accuracy, it.roundToInt())
      } ?: stringResource(R.string.map_gps_indicator_accuracy_unknown)
    GpsIndicatorLevel.SEARCHING ->
      when (retryState) {
        GpsRetryState.RUNNING -> stringResource(R.string.map_gps_overlay_retrying)
        GpsRetryState.FAILED -> stringResource(R.string.map_gps_indicator_no_fix)
        // Idle searching yields an empty string, which leaves the chip showing only the prefix.
        GpsRetryState.IDLE -> ""
      }
    GpsIndicatorLevel.BLOCKED -> {
      when (state.overlayReason) {
        GpsOverlayReason.LOCATION_OFF ->
          stringResource(R.string.map_gps_indicator_services_off)
        // A blocked state without an overlay reason is labelled the same way as a missing
        // permission.
        GpsOverlayReason.PERMISSION,
        null -> stringResource(R.string.map_gps_indicator_no_access)
      }
    }
  }
