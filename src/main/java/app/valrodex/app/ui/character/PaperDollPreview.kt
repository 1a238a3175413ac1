/*
 * Draws a flat front view of a character on a Canvas. The appearance is first rendered into an
 * ATLAS_PX bitmap atlas. Each part from CharacterPaperDoll.parts is then either copied from an
 * atlas region or filled as a solid rounded rectangle. PaperDollLayout turns the canvas size into
 * a unit and a top offset, so the figure is scaled and placed vertically. scale maps texture
 * coordinates onto atlas pixels.
 */
package app.valrodex.app.ui.character

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import app.valrodex.core.character.BlockyCharacterTexture
import app.valrodex.core.character.CharacterPaperDoll
import app.valrodex.core.model.CharacterAppearance
import kotlin.math.roundToInt

/** Atlas resolution for the 2D preview; the faces are cut from it by [BlockyCharacterTexture.region]. */
private const val ATLAS_PX = 512

/**
 * Flat front view of the character: the atlas faces of [CharacterPaperDoll.parts] laid out by
 * [PaperDollLayout]. Unless [transparent], the figure sits on a round backdrop sized to fit it.
 */
@Composable
fun PaperDollPreview(
    appearance: CharacterAppearance,
    modifier: Modifier = Modifier,
    size: Dp,
    transparent: Boolean = false,
) {
    // Keyed on appearance, so recompositions with an equal appearance reuse the bitmap instead of
    // rendering it again.
    val atlas = remember(appearance) { BlockyCharacterTexture.render(appearance, ATLAS_PX).asImageBitmap() }
    // This flag also goes to the layout, so the figure is sized to fit inside the round clip.
    val circular = !transparent
    val backdrop = MaterialTheme.colorScheme.surfaceVariant
    val base = modifier
        .size(size)
        .then(if (circular) Modifier.clip(CircleShape).background(backdrop) else Modifier)
    // Inside the Canvas, this.size is the drawing area in pixels and hides the Dp parameter of the
    // same name.
    Canvas(modifier = base) {
        // The unit is in pixels and depends on whether the figure must fit a circle.
        val unit = PaperDollLayout.unit(this.size.width, this.size.height, circular)
        // This is the vertical offset added to every part's y.
        val top = PaperDollLayout.topPad(this.size.height, unit)
        // Regions are given in BlockyCharacterTexture.SIZE units. An edge at x units lands at x *
        // 512 / SIZE atlas pixels before rounding.
        val scale = ATLAS_PX / BlockyCharacterTexture.SIZE.toFloat()
        // Parts are laid out across the full canvas width and a body height of unit times
        // BODY_HEIGHT. Their y is then shifted down by top.
        CharacterPaperDoll.parts(appearance, this.size.width, unit * PaperDollLayout.BODY_HEIGHT).forEach { part ->
            val dstOffset = Offset(part.x, top + part.y)
            when (val source = part.source) {
                is CharacterPaperDoll.Source.Atlas -> {
                    // Source and destination sizes are rounded and kept at least 1. A tiny region
                    // or part still copies one pixel instead of collapsing to zero.
                    val r = BlockyCharacterTexture.region(source.face)
                    drawImage(
                        image = atlas,
                        srcOffset = IntOffset((r.left * scale).roundToInt(), (r.top * scale).roundToInt()),
                        srcSize = IntSize((r.width() * scale).roundToInt().coerceAtLeast(1), (r.height() * scale).roundToInt().coerceAtLeast(1)),
                        dstOffset = IntOffset(dstOffset.x.roundToInt(), dstOffset.y.roundToInt()),
                        dstSize = IntSize(part.w.roundToInt().coerceAtLeast(1), part.h.roundToInt().coerceAtLeast(1)),
                    )
                }
                is CharacterPaperDoll.Source.Solid -> {
                    // The radius is a fraction of the shorter side. For example, a 40 by 20 part
                    // with fraction 0.25 gets 5 px corners.
                    val corner = minOf(part.w, part.h) * source.cornerFraction
                    // The hex goes through normalizeHex with a gray fallback first, because
                    // Color.parseColor throws on a string it cannot parse.
                    drawRoundRect(
                        color = Color(android.graphics.Color.parseColor(CharacterAppearance.normalizeHex(source.hex, "#888888"))),
                        topLeft = dstOffset,
                        size = Size(part.w, part.h),
                        cornerRadius = CornerRadius(corner, corner),
                    )
                }
            }
        }
    }
}
