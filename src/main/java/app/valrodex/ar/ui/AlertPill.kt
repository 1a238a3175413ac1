/*
 * Draws an alert control whose background pill widens by an animated reveal fraction that follows
 * `expanded`. The caller owns `vibrationOn`, `soundOn` and `expanded`, and learns of changes only
 * through the callbacks. The trailing slot toggles expansion. The two leading toggle slots stay
 * composed while expanded or while the collapse animation runs, but accept clicks only when
 * expanded. Small private helpers map the flags and the glyph from AlertPillState to drawables.
 */
package app.valrodex.ar.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.valrodex.ar.R

/**
 * Alert tile: a collapsed chip that expands into a horizontal pill with
 * on/off toggles for vibration and sound.
 */
@Composable
fun AlertPillTile(
  vibrationOn: Boolean,
  soundOn: Boolean,
  expanded: Boolean,
  onExpandedChange: (Boolean) -> Unit,
  onVibrationToggle: () -> Unit,
  onSoundToggle: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val isDark = isDarkIconTileTheme()
  val tileColors = IconTileStyle.colors(isDark)
  // In the light theme the tint is Color.Unspecified, so Icon draws the drawable in its own colors
  // instead of recoloring it.
  val glyphTint = if (isDark) tileColors.glyph else Color.Unspecified

  // One fraction from 0 to 1, animated over 170 ms, drives both the pill width and the toggle
  // glyph alpha, so the two stay in step.
  val reveal by animateFloatAsState(
    targetValue = if (expanded) 1f else 0f,
    animationSpec = tween(durationMillis = 170),
    label = "alertPillReveal",
  )
  // Once `expanded` turns false, the toggles remain visible until reveal reaches 0. At reveal 0.5,
  // for example, they draw at half opacity and cannot be clicked.
  val contentVisible = expanded || reveal > 0f

  val collapsedIcon = painterResource(collapsedGlyphRes(soundOn, vibrationOn))
  val collapsedDescription =
    if (expanded) AlertPillState.expandedDescription()
    else AlertPillState.collapsedDescription(soundOn, vibrationOn)

  Box(
    modifier = modifier
      .height(IconTileStyle.TouchSize)
      .width(AlertPillStyle.LayoutWidth)
      .padding(end = AlertPillStyle.PillInset),
    contentAlignment = Alignment.CenterEnd,
  ) {
    // The row is anchored at the end and packs its children to the end, so the last child, the
    // expand slot, stays at the right edge while the width changes.
    Row(
      modifier = Modifier
        .align(Alignment.CenterEnd)
        .height(IconTileStyle.CircleSize)
        .width(AlertPillStyle.pillWidth(reveal))
        .clip(RoundedCornerShape(IconTileStyle.CircleSize / 2))
        .background(tileColors.circle),
      horizontalArrangement = Arrangement.End,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      if (contentVisible) {
        AlertPillSlot(
          painter = painterResource(vibrationRes(vibrationOn)),
          description = AlertPillState.vibrationDescription(vibrationOn),
          enabled = expanded,
          tint = glyphTint,
          alpha = reveal,
          onClick = onVibrationToggle,
        )
        AlertPillSlot(
          painter = painterResource(soundRes(soundOn)),
          description = AlertPillState.soundDescription(soundOn),
          enabled = expanded,
          tint = glyphTint,
          alpha = reveal,
          onClick = onSoundToggle,
        )
      }
      // This slot is always enabled and fully opaque, because it is the only way to expand or
      // collapse the pill. Its description changes with `expanded`.
      AlertPillSlot(
        painter = collapsedIcon,
        description = collapsedDescription,
        enabled = true,
        tint = glyphTint,
        alpha = 1f,
        onClick = { onExpandedChange(!expanded) },
      )
    }
  }
}

/**
 * The description is set on the touch-size box, and Icon gets null, so the slot is announced once.
 * The alpha fades only the glyph, not the hit area.
 */
@Composable
private fun AlertPillSlot(
  painter: Painter,
  description: String,
  enabled: Boolean,
  tint: Color,
  alpha: Float,
  onClick: () -> Unit,
) {
  Box(
    modifier = Modifier
      .size(IconTileStyle.TouchSize)
      .clip(CircleShape)
      .clickable(enabled = enabled, onClick = onClick)
      .semantics(mergeDescendants = false) {
        contentDescription = description
      },
    contentAlignment = Alignment.Center,
  ) {
    Icon(
      painter = painter,
      contentDescription = null,
      modifier = Modifier
        .size(IconTileStyle.GlyphSize)
        .alpha(alpha),
      tint = tint,
    )
  }
}

/**
 * The `when` has no else branch, so it compiles only while it covers every AlertsGlyph value.
 */
private fun collapsedGlyphRes(soundOn: Boolean, vibrationOn: Boolean): Int =
  when (AlertPillState.collapsedGlyph(soundOn, vibrationOn)) {
    AlertsGlyph.Sound -> R.drawable.ic_tile_sound
    AlertsGlyph.Vibration -> R.drawable.ic_tile_vibration
    AlertsGlyph.Silenced -> R.drawable.ic_tile_sound_off
  }

/**
 * Each toggle shows only its own flag, while the collapsed glyph combines both flags through
 * AlertPillState.
 */
private fun vibrationRes(vibrationOn: Boolean): Int =
  if (vibrationOn) R.drawable.ic_tile_vibration else R.drawable.ic_tile_vibration_off

private fun soundRes(soundOn: Boolean): Int =
  if (soundOn) R.drawable.ic_tile_sound else R.drawable.ic_tile_sound_off
