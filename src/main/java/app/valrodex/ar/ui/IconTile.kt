/*
 * Maps GPS and heading accuracy readings to tracking levels and draws round icon buttons whose
 * colors depend on whether the theme background is dark. IconTile nests a smaller colored circle
 * inside a larger circular touch area, and fills it with either custom content or a tinted
 * painter. IconTileColumn stacks tiles end-aligned with fixed spacing. IconTileStyle supplies the
 * sizes and the color set picked using isDarkIconTileTheme.
 */
package app.valrodex.ar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * A null accuracy means no reading yet and gives Pending. There is no Medium band here, so 20.0 m
 * gives Good and 20.1 m gives Poor.
 */
fun gpsTrackingLevel(accuracyM: Double?): TrackingLevel =
    when {
        accuracyM == null -> TrackingLevel.Pending
        accuracyM <= 20.0 -> TrackingLevel.Good
        else -> TrackingLevel.Poor
    }

/**
 * The bounds are inclusive, so 15.0° gives Good, 22.0° gives Medium and 30.1° gives Poor.
 */
fun yawTrackingLevel(accuracyDeg: Double?): TrackingLevel =
    when {
        accuracyDeg == null -> TrackingLevel.Pending
        accuracyDeg <= 15.0 -> TrackingLevel.Good
        accuracyDeg <= 30.0 -> TrackingLevel.Medium
        else -> TrackingLevel.Poor
    }

/**
 * Judges darkness from the background's relative luminance. For example, a background at 0.3
 * luminance counts as dark.
 */
@Composable
fun isDarkIconTileTheme(): Boolean =
    MaterialTheme.colorScheme.background.luminance() < 0.5f

@Composable
fun IconTile(
    contentDescription: String,
    painter: Painter? = null,
    color: Color? = null,
    filled: Boolean = false,
    disabled: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
) {
    val dark = isDarkIconTileTheme()
    val colors = IconTileStyle.colors(dark)
    // clickable has no long-press callback, so long presses go through detectTapGestures. The
    // onClick and onLongClick keys restart the detector when either lambda changes.
    val touchModifier =
        if (onLongClick != null) {
            Modifier.pointerInput(onClick, onLongClick) {
                detectTapGestures(
                    onLongPress = { onLongClick() },
                    onTap = { onClick?.invoke() },
                )
            }
        } else if (onClick != null) {
            Modifier.clickable(onClick = onClick)
        } else {
            Modifier
        }

    // Clipping before the touch modifier keeps the clickable ripple inside the circle. The
    // description is set here because the inner Icon passes null.
    Box(
        modifier =
            modifier
                .size(IconTileStyle.TouchSize)
                .clip(CircleShape)
                .then(touchModifier)
                .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier =
                Modifier
                    .size(IconTileStyle.CircleSize)
                    .clip(CircleShape)
                    .background(if (filled) colors.filledCircle else colors.circle),
            contentAlignment = Alignment.Center,
        ) {
            // Custom content takes precedence over painter. With neither, only the empty circle is
            // drawn.
            if (content != null) {
                content()
            } else if (painter != null) {
                Icon(
                    painter = painter,
                    contentDescription = null,
                    modifier =
                        Modifier
                            .size(IconTileStyle.GlyphSize)
                            .alpha(if (disabled) 0.42f else 1f),
                    tint =
                        color ?: when {
                            filled -> colors.filledGlyph
                            dark -> colors.glyph
                            else -> Color.Unspecified
                        },
                )
            }
        }
    }
}

@Composable
fun IconTileColumn(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(IconTileStyle.Spacing),
        horizontalAlignment = Alignment.End,
        content = content,
    )
}
