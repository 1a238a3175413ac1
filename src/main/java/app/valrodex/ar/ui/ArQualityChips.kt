/*
 * Draws a compact rounded panel with one icon for each of the GPS, VPS and heading quality
 * indicators that `ArQualityColumn.visible` keeps, in that fixed order. Each icon gets its
 * drawable from `arQualityIconRes`, its accessibility text from `labels.line`, and its tint from
 * `arQualityColor`. `arQualityColor` first asks `arQualityTileColor` for a tile ARGB colour and
 * falls back to the Material colour scheme when that returns null.
 */
package app.valrodex.ar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import app.valrodex.ar.R

@Composable
fun ArQualityChips(
    gps: ArQualityChip,
    vps: ArQualityChip,
    heading: ArQualityChip,
    modifier: Modifier = Modifier,
    labels: ArQualityLabels = ArQualityLabels.Pl,
    scanningGracePassed: Boolean = false,
) {
    // The icon order comes from `ArQualityColumn.Order`, not from this map. `getValue` below
    // cannot throw, because `visible` only returns kinds whose entry exists and reports itself
    // visible.
    val chips = mapOf(
        ArQualityKind.GPS to gps,
        ArQualityKind.VPS to vps,
        ArQualityKind.HEADING to heading,
    )
    val shown = ArQualityColumn.visible(chips, scanningGracePassed)
    // If no chip is visible, the whole panel is skipped, so no empty rounded background is drawn.
    if (shown.isEmpty()) return
    Row(
        modifier = modifier
            .height(ArQualityChipStyle.PanelHeight)
            .clip(RoundedCornerShape(ArQualityChipStyle.Corner))
            .background(ArQualityChipStyle.surface())
            .padding(horizontal = ArQualityChipStyle.PanelPaddingH),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ArQualityChipStyle.IconGap),
    ) {
        shown.forEach { kind ->
            val chip = chips.getValue(kind)
            Icon(
                painter = painterResource(arQualityIconRes(kind)),
                contentDescription = labels.line(kind, chip),
                tint = arQualityColor(chip.level),
                modifier = Modifier.size(ArQualityChipStyle.IconSize),
            )
        }
    }
}

/**
 * The `when` is exhaustive over the enum, so adding an `ArQualityKind` will not compile until it
 * has a drawable here.
 */
fun arQualityIconRes(kind: ArQualityKind): Int =
    when (kind) {
        ArQualityKind.GPS -> R.drawable.ic_tile_my_location
        ArQualityKind.VPS -> R.drawable.ic_quality_vps
        ArQualityKind.HEADING -> R.drawable.ic_quality_heading
    }

/**
 * Colour policy for the panel: [ArQualityLevel.GOOD] -> tile
 * [IconTileStyle.colors] glyph; [ArQualityLevel.WEAK] -> the
 * [IconTileStyle.targetRingArgb] ring; [ArQualityLevel.NEUTRAL] -> null (the
 * Composable resolves `onSurfaceVariant`); [ArQualityLevel.BLOCKED] -> null
 * (`error`).
 */
internal fun arQualityTileColor(level: ArQualityLevel, darkTheme: Boolean): Int? =
    when (level) {
        ArQualityLevel.GOOD -> IconTileStyle.colors(darkTheme).glyphArgb
        ArQualityLevel.WEAK -> IconTileStyle.targetRingArgb(darkTheme)
        // A null result tells `arQualityColor` to use a theme colour instead of a tile colour.
        ArQualityLevel.NEUTRAL, ArQualityLevel.BLOCKED -> null
    }

/**
 * Non-null ARGB from the tile policy is wrapped in `Color`. Otherwise the scheme decides: for
 * example, BLOCKED in either theme gets null, so it resolves to `colorScheme.error`.
 */
@Composable
fun arQualityColor(level: ArQualityLevel): Color =
    arQualityTileColor(level, isDarkIconTileTheme())?.let { Color(it) }
        ?: when (level) {
            ArQualityLevel.GOOD,
            ArQualityLevel.WEAK,
            -> MaterialTheme.colorScheme.onSurfaceVariant
            ArQualityLevel.NEUTRAL -> MaterialTheme.colorScheme.onSurfaceVariant
            ArQualityLevel.BLOCKED -> MaterialTheme.colorScheme.error
        }
