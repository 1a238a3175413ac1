/*
 * Paints a character's skin atlas: one 1024-unit square in which every face of the head, torso,
 * arms and legs has a fixed rectangle, filled with skin, clothing, hair, a face and accessories.
 * BodyRegions and LimbRegions hold those rectangles, and region() maps paper-doll faces onto them.
 * draw() paints in layers on one shared Paint, each layer over the last: backdrop, skin, legwear
 * and shoes, torso and sleeves, gloves, per-top details, hair, then translucent shading, facial
 * features and the other accessories. render() and renderPng() wrap draw() into a scaled bitmap or
 * PNG bytes. legPalette() repeats draw's leg-colour choices without painting.
 */
package app.valrodex.core.character

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader

import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.model.CharacterSlot

import java.io.ByteArrayOutputStream

import kotlin.math.min

/**
 * Paints the skin atlas for blocky character figures.
 */
object BlockyCharacterTexture {
    /**
     * Coordinate space of every rectangle below; render() scales the canvas so other output sizes
     * reuse these numbers.
     */
    const val SIZE = 1024

    private const val HAND_H = 36f
    private const val SHOE_H = 28f
    /**
     * Shoe colour used when the appearance's shoe override normalizes to an empty string.
     */
    private const val SHOE_COLOR = "#2B2B2B"

    /**
     * Takes the catalog entry's preview tint, or the given fallback when the item is not found or
     * has no tint, and passes it through parse.
     */
    private fun itemColor(slot: CharacterSlot, id: String, fallback: String): Int {
        val hex = WardrobeCatalog.find(slot, id)?.previewTint ?: fallback
        return parse(hex)
    }

    // Share of the arm covered by the sleeve, per top; anything else gets .42.
    private val TOP_SLEEVE = mapOf(
        "top_tee" to 0.42f,
        "top_polo" to 0.42f,
        "top_coat" to 1f,
        "top_hoodie" to 1f,
        "top_jacket" to 1f,
        "top_sweater" to 1f,
        "top_overalls" to 0.12f,
        "top_tank" to 0f,
        "top_vest" to 0f,
    )

    // Optional per-position hex override; blank ⇒ stock catalog tint.
    private fun garmentColor(override: String, slot: CharacterSlot, id: String, fallback: String): Int {
        // An empty fallback makes an empty result the signal to drop the override and use the
        // catalog tint.
        val custom = CharacterAppearance.normalizeHex(override, "")
        return if (custom.isNotEmpty()) parse(custom) else itemColor(slot, id, fallback)
    }

    /**
     * Routes every colour string through normalizeHex with a mid-grey fallback before
     * Color.parseColor, which throws on text it cannot parse.
     */
    private fun parse(hex: String): Int = Color.parseColor(CharacterAppearance.normalizeHex(hex, "#888888"))

    /**
     * Scales each RGB channel by f and clamps it to 0..255; alpha is dropped, so the result is
     * opaque. For example, grey 128 at f = .78 gives 99.84, truncated to 99.
     */
    private fun shade(color: Int, f: Float): Int = Color.rgb(
        (Color.red(color) * f).toInt().coerceIn(0, 255),
        (Color.green(color) * f).toInt().coerceIn(0, 255),
        (Color.blue(color) * f).toInt().coerceIn(0, 255),
    )

    /**
     * Linear blend from a toward b with t clamped to 0..1, giving an opaque result. For example,
     * red 0 toward 255 at t = .86 gives 219.3, which becomes 219.
     */
    private fun mix(a: Int, b: Int, t: Float): Int {
        val k = t.coerceIn(0f, 1f)
        fun ch(x: Int, y: Int) = (x + (y - x) * k).toInt().coerceIn(0, 255)
        return Color.rgb(ch(Color.red(a), Color.red(b)), ch(Color.green(a), Color.green(b)), ch(Color.blue(a), Color.blue(b)))
    }

    /**
     * Six faces of one box, each an atlas rectangle in SIZE units.
     */
    class BodyRegions(
        val top: RectF,
        val left: RectF,
        val front: RectF,
        val right: RectF,
        val back: RectF,
        val bottom: RectF,
    ) {
        /**
         * Builds a new list on each read, in the order top, left, front, right, back, bottom.
         */
        val all: List<RectF> get() = listOf(top, left, front, right, back, bottom)
    }

    /**
     * Lays out a limb's four side faces in one row at pitch spacing: inner at x0, front at
     * x0+pitch, outer at x0+2·pitch and back at x0+3·pitch. The end caps sit in a shorter row from
     * yTop0 to yTop1 above them. For ARM_RIGHT, front runs from 546.8 to 605.3.
     */
    class LimbRegions(
        x0: Float,
        pitch: Float,
        faceW: Float,
        yTop0: Float,
        yTop1: Float,
        y0: Float,
        y1: Float,
    ) {
        val front = RectF(x0 + pitch, y0, x0 + pitch + faceW, y1)
        val back = RectF(x0 + pitch * 3, y0, x0 + pitch * 3 + faceW, y1)
        val inner = RectF(x0, y0, x0 + faceW, y1)
        val outer = RectF(x0 + pitch * 2, y0, x0 + pitch * 2 + faceW, y1)
        /**
         * The top cap sits above the outer column and the bottom cap above the front column, both
         * in the cap row.
         */
        val topFace = RectF(x0 + pitch * 2, yTop0, x0 + pitch * 2 + faceW, yTop1)
        val bottomFace = RectF(x0 + pitch, yTop0, x0 + pitch + faceW, yTop1)
        /**
         * block covers all four side faces, strip covers the cap row, and full covers both rows,
         * which lets one fill reach every face of the limb.
         */
        val block = RectF(x0, y0, x0 + pitch * 3 + faceW, y1)
        val strip = RectF(x0, yTop0, x0 + pitch * 3 + faceW, yTop1)
        val full = RectF(x0, yTop0, x0 + pitch * 3 + faceW, y1)
    }

    /**
     * Cross-shaped head layout: top and bottom sit above and below front, and left, right and back
     * run along front's row.
     */
    val HEAD = BodyRegions(
        top = RectF(133f, 6f, 251f, 123f),
        left = RectF(18f, 132f, 133f, 249f),
        front = RectF(133f, 132f, 251f, 249f),
        right = RectF(251f, 132f, 368f, 249f),
        back = RectF(389f, 132f, 506f, 249f),
        bottom = RectF(133f, 257f, 251f, 374f),
    )

    /**
     * Torso faces follow the same cross layout lower in the atlas; its side faces are narrower
     * (about 89 units) than front and back (118).
     */
    val TORSO = BodyRegions(
        top = RectF(101f, 692f, 219f, 781f),
        left = RectF(4f, 814f, 93f, 946f),
        front = RectF(101f, 814f, 219f, 946f),
        right = RectF(228f, 814f, 316f, 946f),
        back = RectF(325f, 814f, 443f, 946f),
        bottom = RectF(101f, 957f, 219f, 1021f),
    )

    /**
     * Both arms share the same rows, from 536.6 to 763.6, and the legs share lower rows; left and
     * right differ only in x0 and a fraction of pitch.
     */
    val ARM_RIGHT = LimbRegions(482.6f, 64.2f, 58.5f, 536.6f, 595.1f, 602.6f, 763.6f)
    val ARM_LEFT = LimbRegions(770.9f, 64.1f, 58.5f, 536.6f, 595.1f, 602.6f, 763.6f)
    val LEG_RIGHT = LimbRegions(482.8f, 64.1f, 58.4f, 803.3f, 861.8f, 870.6f, 1016.9f)
    val LEG_LEFT = LimbRegions(770.8f, 63.9f, 58.4f, 803.3f, 861.8f, 870.6f, 1016.9f)

    /**
     * Returns the front or back rectangle of the matching body part for each paper-doll face named
     * here.
     */
    fun region(face: CharacterPaperDoll.Face): RectF = when (face) {
        CharacterPaperDoll.Face.HeadFront -> HEAD.front
        CharacterPaperDoll.Face.TorsoFront -> TORSO.front
        CharacterPaperDoll.Face.ArmRightFront -> ARM_RIGHT.front
        CharacterPaperDoll.Face.ArmLeftFront -> ARM_LEFT.front
        CharacterPaperDoll.Face.LegRightFront -> LEG_RIGHT.front
        CharacterPaperDoll.Face.LegLeftFront -> LEG_LEFT.front
        CharacterPaperDoll.Face.HeadBack -> HEAD.back
        CharacterPaperDoll.Face.TorsoBack -> TORSO.back
        CharacterPaperDoll.Face.ArmRightBack -> ARM_RIGHT.back
        CharacterPaperDoll.Face.ArmLeftBack -> ARM_LEFT.back
        CharacterPaperDoll.Face.LegRightBack -> LEG_RIGHT.back
        CharacterPaperDoll.Face.LegLeftBack -> LEG_LEFT.back
    }

    /**
     * Allocates a size×size ARGB bitmap and scales by size/1024 so draw() keeps working in SIZE
     * units. For example, size 512 gives a scale of 0.5.
     */
    fun render(appearance: CharacterAppearance, size: Int = SIZE): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val s = size / SIZE.toFloat()
        canvas.scale(s, s)
        draw(canvas, appearance)
        return bitmap
    }

    /**
     * Renders at full SIZE and encodes it as PNG, which is lossless, so the quality argument of
     * 100 has no effect. The bitmap is recycled because only the bytes leave this method.
     */
    fun renderPng(appearance: CharacterAppearance): ByteArray {
        val bitmap = render(appearance)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        bitmap.recycle()
        return out.toByteArray()
    }

    // ── paint ──────────────────────────────────────────────────────────────

    fun draw(canvas: Canvas, raw: CharacterAppearance) {
        // Everything below reads the normalized copy; raw is not consulted again.
        val appearance = raw.normalized()
        // The one Paint shared by every helper and step. Helpers set its colour before drawing,
        // and the steps that change the shader or style put them back afterwards, because later
        // fills depend on them.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        val skin = parse(appearance.skin)
        val hair = parse(appearance.hair)
        val eye = parse(appearance.eyes)
        // Fallback tints apply when the catalog has no tint for the chosen top or bottom.
        val topHex = garmentColor(appearance.topColor, CharacterSlot.Top, appearance.top, "#E8F5F2")
        val bottomHex = garmentColor(appearance.bottomColor, CharacterSlot.Bottom, appearance.bottom, "#3D5A80")
        // Each accessory can carry its own override, looked up by id through colorForAccessory.
        val accColor: (String) -> Int = { id ->
            garmentColor(appearance.colorForAccessory(id), CharacterSlot.Accessory, id, "#888888")
        }

        // A positive inset grows the rectangle outward on all four sides, so colour spills past
        // the face border.
        fun fill(rect: RectF, color: Int, inset: Float = 0f) {
            paint.color = color
            canvas.drawRect(rect.left - inset, rect.top - inset, rect.right + inset, rect.bottom + inset, paint)
        }

        fun fillXY(x1: Float, y1: Float, x2: Float, y2: Float, color: Int) {
            paint.color = color
            canvas.drawRect(x1, y1, x2, y2, paint)
        }

        fun fillRound(x: Float, y: Float, w: Float, h: Float, r: Float, color: Int) {
            paint.color = color
            canvas.drawRoundRect(RectF(x, y, x + w, y + h), r, r, paint)
        }

        // Paints from 2 units above the face's top edge down to top+depth, widened by 2 units on
        // each side.
        fun band(rect: RectF, depth: Float, color: Int) {
            fillXY(rect.left - 2f, rect.top - 2f, rect.right + 2f, rect.top + depth, color)
        }

        // Adds a row of circles along the lower edge of the band, each with radius 40% of its cell
        // so gaps remain. On HEAD.front (118 wide) with 7 scallops, each cell is about 16.9 units
        // and each radius about 6.7.
        fun fringe(rect: RectF, depth: Float, color: Int, scallops: Int = 7) {
            band(rect, depth, color)
            paint.color = color
            val width = rect.width()
            val cellW = width / scallops
            for (i in 0 until scallops) {
                canvas.drawCircle(
                    rect.left + (i + .5f) * width / scallops,
                    rect.top + depth,
                    cellW * .4f,
                    paint,
                )
            }
        }

        // Vertical gradient over one face: a faint white highlight fading out by 38% of the
        // height, clear to 62%, then darkening toward the bottom.
        fun vshadeFace(face: RectF) {
            val shader = LinearGradient(
                0f, face.top, 0f, face.bottom,
                intArrayOf(
                    Color.argb(33, 255, 255, 255),
                    Color.argb(0, 255, 255, 255),
                    Color.argb(0, 0, 0, 0),
                    Color.argb(41, 0, 0, 0),
                ),
                floatArrayOf(0f, .38f, .62f, 1f),
                Shader.TileMode.CLAMP,
            )
            // With a shader set, the paint's alpha still applies, so an opaque colour lets the
            // gradient's own alphas show unchanged.
            paint.color = Color.BLACK
            paint.shader = shader
            canvas.drawRect(face, paint)
            // Cleared so that later fills draw flat colour instead of this gradient.
            paint.shader = null
        }

        // Same as fill with a default inset of 3; it is used with translucent colours to lighten
        // or darken end caps.
        fun tintRect(rect: RectF, color: Int, inset: Float = 3f) {
            paint.color = color
            canvas.drawRect(rect.left - inset, rect.top - inset, rect.right + inset, rect.bottom + inset, paint)
        }

        // Backdrop
        paint.style = Paint.Style.FILL
        // Fills the whole atlas so that areas outside any face get a defined colour.
        paint.color = Color.parseColor("#202126")
        canvas.drawRect(0f, 0f, SIZE.toFloat(), SIZE.toFloat(), paint)

        // This span covers every HEAD rectangle, which run from x 18 to 506 and y 6 to 374.
        fillXY(2f, 2f, 518f, 390f, skin)

        // Arms start entirely bare; sleeves and gloves are painted over them later.
        for (island in listOf(ARM_LEFT, ARM_RIGHT)) {
            fill(island.full, skin, 4f)
        }

        // Shorts and skirts leave the leg faces bare below a band of the bottom's colour.
        val wantsSkin = appearance.bottom == "bottom_shorts" || appearance.bottom == "bottom_skirt"
        for (island in listOf(LEG_LEFT, LEG_RIGHT)) {
            fill(island.full, if (wantsSkin) skin else bottomHex, 4f)
            // The cap row takes the bottom's colour on both caps; the shoe is painted over the
            // bottom cap afterwards.
            fill(island.strip, bottomHex, 4f)
            if (wantsSkin) {
                // The band is 62 units for shorts and 40 for a skirt, out of the 146.3-unit leg
                // side height (870.6 to 1016.9).
                val h = if (appearance.bottom == "bottom_shorts") 62f else 40f
                fillXY(island.block.left - 4f, island.block.top - 4f, island.block.right + 4f, island.block.top + h, bottomHex)
            }
        }
        // Detail lines on each leg's outer face. The sport stripe is 12 units wide down the centre
        // and stops 28 units short of the bottom.
        when (appearance.bottom) {
            "bottom_sport" -> for (island in listOf(LEG_LEFT, LEG_RIGHT)) {
                val cx = island.outer.centerX()
                fillXY(cx - 6f, island.outer.top, cx + 6f, island.outer.bottom - 28f, parse("#F4F4F4"))
            }
            "bottom_cargo" -> for (island in listOf(LEG_LEFT, LEG_RIGHT)) {
                // The cargo pocket uses fixed atlas y values, 920 to 966, which lie within the leg
                // row.
                val c = shade(bottomHex, .78f)
                fillXY(island.outer.left + 6f, 920f, island.outer.right - 6f, 966f, c)
            }
            "bottom_leggings" -> for (island in listOf(LEG_LEFT, LEG_RIGHT)) {
                val c = shade(bottomHex, .78f)
                fillXY(island.outer.left + 4f, island.outer.top + 8f, island.outer.left + 9f, island.outer.bottom - 28f, c)
            }
        }
        // Full-length legwear gets a darker 10-unit band along the top of each side face.
        if (!wantsSkin) {
            val seam = shade(bottomHex, .78f)
            for (island in listOf(LEG_LEFT, LEG_RIGHT)) {
                for (face in listOf(island.inner, island.front, island.outer, island.back)) {
                    fillXY(face.left, face.top, face.right, face.top + 10f, seam)
                }
            }
        }
        // An override that normalizes to an empty string falls back to SHOE_COLOR.
        val shoeHex = CharacterAppearance.normalizeHex(appearance.shoeColor, "").ifEmpty { SHOE_COLOR }
        val shoeColor = parse(shoeHex)
        for (island in listOf(LEG_LEFT, LEG_RIGHT)) {
            // First shoe pass; it is repainted after shading so that the cap ends up flat.
            fill(island.bottomFace, shoeColor, 3f)
        }

        // This span covers every TORSO rectangle, and the per-face fills add a 4-unit bleed.
        fillXY(0f, 676f, 452f, 1024f, topHex)
        for (face in TORSO.all) fill(face, topHex, 4f)
        // Tops missing from TOP_SLEEVE get the same .42 share as a tee.
        val sleeve = TOP_SLEEVE[appearance.top] ?: .42f
        for (island in listOf(ARM_LEFT, ARM_RIGHT)) {
            if (sleeve > 0f) {
                // The sleeve is capped so at least HAND_H of skin remains. On a 161-unit arm
                // (602.6 to 763.6) a full sleeve gives min(161, 125) = 125, a tee gives 67.6 and
                // overalls give 19.3.
                val sleeveH = min(island.block.height() * sleeve, island.block.height() - HAND_H)
                fillXY(island.block.left - 2f, island.block.top - 2f, island.block.right + 2f, island.block.top + sleeveH, topHex)
                // Darker 6-unit cuff at the sleeve's lower edge.
                fillXY(island.block.left - 2f, island.block.top + sleeveH - 6f, island.block.right + 2f, island.block.top + sleeveH, shade(topHex, .8f))
                // A sleeve also colours the shoulder cap; sleeveless tops repaint it as skin.
                fill(island.topFace, topHex, 2f)
            } else {
                fill(island.topFace, skin, 3f)
            }
        }

        val accs = appearance.equippedAccessories()
        // Gloves cover the bottom HAND_H+8 = 44 units of each arm side face and the hand cap, then
        // a darker 8-unit strip along the lower edge.
        if (accs.contains("acc_gloves")) {
            val gloveHex = accColor("acc_gloves")
            for (island in listOf(ARM_LEFT, ARM_RIGHT)) {
                for (face in listOf(island.inner, island.front, island.outer, island.back)) {
                    fillXY(face.left, face.bottom - HAND_H - 8f, face.right, face.bottom, gloveHex)
                }
                fill(island.bottomFace, gloveHex, 3f)
            }
            val seam = shade(gloveHex, .78f)
            for (island in listOf(ARM_LEFT, ARM_RIGHT)) {
                for (face in listOf(island.inner, island.front, island.outer, island.back)) {
                    fillXY(face.left, face.bottom - 8f, face.right, face.bottom, seam)
                }
            }
        }

        // Details for each top, drawn over the sleeve and torso base coat.
        when (appearance.top) {
            "top_hoodie" -> {
                val dark = shade(topHex, .78f)
                // A translucent shadow goes 4 units below the pocket position and is drawn first,
                // so the pocket drawn over it leaves only a lower rim visible.
                paint.color = Color.argb(46, 0, 0, 0)
                canvas.drawRoundRect(RectF(TORSO.front.left + 18f, TORSO.front.bottom - 50f, TORSO.front.right - 18f, TORSO.front.bottom - 6f), 12f, 12f, paint)
                fillRound(TORSO.front.left + 18f, TORSO.front.bottom - 54f, TORSO.front.width() - 36f, 44f, 12f, dark)
                // Darker hood area across the top 44 units of the back face.
                fillXY(TORSO.back.left, TORSO.back.top, TORSO.back.right, TORSO.back.top + 44f, dark)
                val cord = shade(topHex, .62f)
                fillRound(TORSO.front.left + 34f, TORSO.front.top + 10f, 7f, 26f, 3.5f, cord)
                fillRound(TORSO.front.right - 41f, TORSO.front.top + 10f, 7f, 26f, 3.5f, cord)
            }
            "top_jacket" -> {
                val s = shade(topHex, .7f)
                fillXY(TORSO.front.centerX() - 3f, TORSO.front.top, TORSO.front.centerX() + 3f, TORSO.front.bottom, s)
            }
            "top_polo" -> {
                val s = shade(topHex, .82f)
                fillXY(TORSO.front.centerX() - 3f, TORSO.front.top + 8f, TORSO.front.centerX() + 3f, TORSO.front.top + 30f, s)
                paint.color = s
                canvas.drawCircle(TORSO.front.centerX(), TORSO.front.top + 36f, 4f, paint)
                canvas.drawCircle(TORSO.front.centerX(), TORSO.front.top + 50f, 4f, paint)
            }
            "top_coat" -> {
                // The coat's hem extends 30 units of top colour over the legs, except with a
                // skirt.
                if (appearance.bottom != "bottom_skirt") for (island in listOf(LEG_LEFT, LEG_RIGHT)) {
                    fillXY(island.block.left - 4f, island.block.top - 4f, island.block.right + 4f, island.block.top + 30f, topHex)
                }
                val s = shade(topHex, .7f)
                val cx = TORSO.front.centerX()
                paint.color = s
                // Three buttons 34 units apart, 20 units right of a 4-unit placket line.
                for (i in 0 until 3) canvas.drawCircle(cx + 20f, TORSO.front.top + 34f + i * 34f, 5f, paint)
                fillXY(cx - 2f, TORSO.front.top, cx + 2f, TORSO.front.bottom, s)
            }
            "top_tee" -> {
                val hem = shade(topHex, .88f)
                for (face in listOf(TORSO.front, TORSO.back, TORSO.left, TORSO.right)) {
                    fillXY(face.left, face.bottom - 12f, face.right, face.bottom, hem)
                }
            }
            "top_tank" -> {
                // Shoulders become skin, with two 15-unit straps set 20% in from each side.
                // TORSO.top is 118 wide, so the left strap spans x 124.6 to 139.6.
                fill(TORSO.top, skin, 3f)
                val w = TORSO.top.width()
                paint.color = topHex
                canvas.drawRect(TORSO.top.left + w * .2f, TORSO.top.top, TORSO.top.left + w * .2f + 15f, TORSO.top.bottom, paint)
                canvas.drawRect(TORSO.top.right - w * .2f - 15f, TORSO.top.top, TORSO.top.right - w * .2f, TORSO.top.bottom, paint)
            }
            "top_sweater" -> {
                val rib = shade(topHex, .82f)
                for (face in listOf(TORSO.front, TORSO.back, TORSO.left, TORSO.right)) {
                    fillXY(face.left, face.top, face.right, face.top + 16f, rib)
                }
                val stripe = shade(topHex, .9f)
                var y = TORSO.front.top + 22f
                // Stripes start at top+22 and step by 10 while below top+90, giving 7 stripes (22,
                // 32, …, 82).
                while (y < TORSO.front.top + 90f) {
                    fillXY(TORSO.front.left + 8f, y, TORSO.front.right - 8f, y + 3f, stripe)
                    y += 10f
                }
            }
            "top_overalls" -> {
                // The side faces become a pale tint 86% of the way from the top colour to white,
                // and the bib and straps are then drawn in the full top colour.
                val dark = mix(topHex, parse("#FFFFFF"), .86f)
                for (face in listOf(TORSO.front, TORSO.left, TORSO.right, TORSO.back)) {
                    fillXY(face.left - 1f, face.top - 1f, face.right + 1f, face.bottom + 1f, dark)
                }
                val bibW = TORSO.front.width() * .56f
                val bibH = TORSO.front.height() * .5f
                // The bib is centred. With a width of 118 × .56 = 66.08, bibX = 101 + (118 −
                // 66.08)/2 ≈ 126.96.
                val bibX = TORSO.front.left + (TORSO.front.width() - bibW) / 2f
                fillRound(bibX, TORSO.front.top, bibW, bibH, 9f, topHex)
                fillRound(TORSO.front.left + 15f, TORSO.front.top, 14f, TORSO.front.height() - 6f, 6f, topHex)
                fillRound(TORSO.front.right - 29f, TORSO.front.top, 14f, TORSO.front.height() - 6f, 6f, topHex)
                // The pocket starts 34% of the way down the bib and is 42% of the bib's height,
                // with a darker 2-unit lip along its top.
                val pocket = TORSO.front.top + bibH * .34f
                val pocketW = bibW - 18f
                val pocketH = bibH * .42f
                fillRound(bibX + 9f, pocket, pocketW, pocketH, 7f, shade(topHex, .9f))
                fillXY(bibX + 9f, pocket, bibX + bibW - 9f, pocket + 2f, shade(topHex, .72f))
                paint.color = parse("#E9C46A")
                canvas.drawCircle(TORSO.front.left + 22f, TORSO.front.top + 4f, 3.4f, paint)
                canvas.drawCircle(TORSO.front.right - 22f, TORSO.front.top + 4f, 3.4f, paint)
            }
            "top_vest" -> {
                // Shoulders become skin, with darker 14-unit bands down both front edges.
                fill(TORSO.top, skin, 3f)
                val band = shade(topHex, .72f)
                fillXY(TORSO.front.left, TORSO.front.top, TORSO.front.left + 14f, TORSO.front.bottom, band)
                fillXY(TORSO.front.right - 14f, TORSO.front.top, TORSO.front.right, TORSO.front.bottom, band)
            }
        }

        // Head — hair anchored per hair_style (not uniform bands)
        val HF = HEAD.front
        // Horizontal centre and eye line of the face; ey = 132 + 52 = 184 in atlas units.
        val hcx = HF.centerX()
        val ey = HF.top + 52f
        // When a hat covers the crown, the top cap and fringe are skipped and the side bands
        // shrink from 44 to 34 units.
        val hatCov = BlockyProps.hatCoversCrown(appearance.hat)
        val sideBandH = if (hatCov) 34f else 44f
        // Depth of hair down the back face for each style. Ponytail gets a longer 70 under a hat.
        // Mohawk and bald get 0, and their branches below never read it.
        val back = when (appearance.hairStyle) {
            "hair_ponytail" -> if (hatCov) 70f else 50f
            "hair_long" -> 92f
            "hair_bob" -> 78f
            "hair_curly" -> 40f
            "hair_mohawk" -> 0f
            "hair_none" -> 0f
            else -> if (hatCov) 44f else 50f
        }

        // Each style paints the crown, fringe, side bands and back in its own proportions,
        // skipping crown and fringe when hatCov is true.
        when (appearance.hairStyle) {
            "hair_none" -> { }
            "hair_long" -> {
                if (!hatCov) {
                    fill(HEAD.top, hair, 4f)
                    fringe(HEAD.front, 22f, hair)
                }
                // Long hair hangs 92 units down the sides and fills the whole back face.
                band(HEAD.left, 92f, hair)
                band(HEAD.right, 92f, hair)
                fill(HEAD.back, hair, 2f)
            }
            "hair_bob" -> {
                if (!hatCov) {
                    fill(HEAD.top, hair, 4f)
                    fringe(HEAD.front, 30f, hair)
                }
                band(HEAD.left, 70f, hair)
                band(HEAD.right, 70f, hair)
                band(HEAD.back, back, hair)
            }
            "hair_mohawk" -> {
                if (!hatCov) {
                    fill(HEAD.top, hair, 4f)
                    // Mohawk crest: a 20-unit strip through the top of the front face, drawn only
                    // without a covering hat.
                    fillXY(hcx - 10f, HEAD.front.top - 2f, hcx + 10f, HEAD.front.top + 20f, hair)
                }
                band(HEAD.left, sideBandH, hair)
                band(HEAD.right, sideBandH, hair)
            }
            "hair_curly" -> {
                if (!hatCov) {
                    fill(HEAD.top, hair, 4f)
                    fringe(HEAD.front, 28f, hair, 6)
                }
                band(HEAD.left, sideBandH, hair)
                band(HEAD.right, sideBandH, hair)
                band(HEAD.back, back, hair)
            }
            "hair_ponytail" -> {
                if (!hatCov) {
                    fill(HEAD.top, hair, 4f)
                    fringe(HEAD.front, 20f, hair)
                }
                band(HEAD.left, sideBandH, hair)
                band(HEAD.right, sideBandH, hair)
                band(HEAD.back, back, hair)
            }
            else -> {
                if (!hatCov) {
                    fill(HEAD.top, hair, 4f)
                    fringe(HEAD.front, 24f, hair)
                }
                band(HEAD.left, sideBandH, hair)
                band(HEAD.right, sideBandH, hair)
                band(HEAD.back, back, hair)
            }
        }

        // Crown hair highlight
        if (appearance.hairStyle != "hair_none" && !hatCov) {
            paint.color = Color.argb(36, 255, 255, 255)
            // Translucent white strip near the front of the crown cap.
            canvas.drawRect(HEAD.top.left + 10f, HEAD.top.top + 12f, HEAD.top.right - 10f, HEAD.top.top + 34f, paint)
        }

        // Shared cap tints: top caps are lightened and bottom caps darkened.
        val hi = Color.argb(26, 255, 255, 255)
        val lo = Color.argb(31, 0, 0, 0)
        // Shading runs after clothing and hair so that it tints whatever colour is already there.
        for (island in listOf(HEAD, TORSO)) {
            for (face in listOf(island.front, island.left, island.right, island.back)) vshadeFace(face)
            tintRect(island.top, hi)
            tintRect(island.bottom, lo)
        }
        for (island in listOf(ARM_LEFT, ARM_RIGHT, LEG_LEFT, LEG_RIGHT)) {
            for (face in listOf(island.inner, island.front, island.outer, island.back)) vshadeFace(face)
            tintRect(island.topFace, hi)
            tintRect(island.bottomFace, lo)
        }

        // Extra darkening on both inner leg faces, on top of the gradient.
        paint.color = Color.argb(56, 0, 0, 0)
        canvas.drawRect(LEG_LEFT.inner, paint)
        canvas.drawRect(LEG_RIGHT.inner, paint)
        for (island in listOf(LEG_LEFT, LEG_RIGHT)) {
            for (face in listOf(island.inner, island.front, island.outer, island.back)) {
                // The bottom 12 units of each leg side and the shoe cap are repainted after
                // shading, so they stay flat and unshaded.
                fillXY(face.left, face.bottom - 12f, face.right, face.bottom, if (wantsSkin) skin else bottomHex)
            }
            fill(island.bottomFace, shoeColor, 3f)
        }

        // Shadow under the fringe
        if (appearance.hairStyle != "hair_none" && !hatCov) {
            val frontHair = when (appearance.hairStyle) {
                "hair_long" -> 22f
                "hair_bob" -> 30f
                else -> 24f
            }
            paint.color = Color.argb(26, 0, 0, 0)
            canvas.drawRect(HF.left, HF.top + frontHair, HF.right, HF.top + frontHair + 8f, paint)
        }
        // Ears sit 62–78 units down the side faces; long hair's 92-unit band covers that span, so
        // ears are skipped there.
        if (appearance.hairStyle != "hair_long") {
            val ear = shade(skin, .93f)
            fillRound(HEAD.left.right - 12f, HEAD.left.top + 62f, 9f, 16f, 4f, ear)
            fillRound(HEAD.right.left + 3f, HEAD.right.top + 62f, 9f, 16f, 4f, ear)
        }

        // Eyes sit 22 units either side of centre (x 170 and 214 for HEAD.front). Each has a dark
        // pupil from shade(eye, .4) and a translucent white glint.
        for (side in listOf(-1f, 1f)) {
            val ex = hcx + side * 22f
            fillRound(ex - 7f, ey + 1f, 14f, 19f, 7f, shade(eye, .4f))
            paint.color = Color.argb(217, 255, 255, 255)
            canvas.drawRoundRect(RectF(ex - 2f, ey + 5f, ex + 2f, ey + 9f), 2f, 2f, paint)
        }
        // Brows take the hair colour, or darker skin for a bald head.
        val brow = if (appearance.hairStyle == "hair_none") shade(skin, .72f) else hair
        for (side in listOf(-1f, 1f)) {
            val ex = hcx + side * 22f
            fillRound(ex - 12f, ey - 14f, 24f, 5f, 2.5f, brow)
        }
        // Nose just below the eyes, then translucent blush 36 units either side of centre.
        fillRound(hcx - 4f, ey + 24f, 8f, 7f, 3.5f, shade(skin, .86f))
        paint.color = Color.argb(71, 226, 106, 85)
        for (side in listOf(-1f, 1f)) {
            canvas.drawRoundRect(RectF(hcx + side * 36f - 7f, ey + 22f, hcx + side * 36f + 7f, ey + 30f), 4f, 4f, paint)
        }

        paint.color = Color.parseColor("#5A2F23")
        // A closed quadratic curve dipping toward ey+52 fills a half-moon mouth, with a white
        // strip of teeth inside.
        val path = Path().apply {
            moveTo(hcx - 11f, ey + 36f)
            quadTo(hcx, ey + 52f, hcx + 11f, ey + 36f)
            close()
        }
        canvas.drawPath(path, paint)
        fillRound(hcx - 6f, ey + 38f, 12f, 4f, 2f, Color.WHITE)

        // The list order sets the stacking order of accessories. acc_gloves matches no branch here
        // because gloves were painted before the top details.
        for (accId in listOf("acc_scarf", "acc_bag", "acc_backpack", "acc_glasses", "acc_gloves")) {
            if (!accs.contains(accId)) continue
            when (accId) {
                "acc_scarf" -> {
                    val c = accColor(accId)
                    // Scarf colours the shoulders and a 10-unit band on every side face, with a
                    // darker 2-unit fold line across the front.
                    fill(TORSO.top, c, 3f)
                    for (face in listOf(TORSO.front, TORSO.left, TORSO.right, TORSO.back)) band(face, 10f, c)
                    fillXY(TORSO.front.left, TORSO.front.top + 6f, TORSO.front.right, TORSO.front.top + 8f, shade(c, .82f))
                }
                "acc_backpack" -> {
                    val c = accColor(accId)
                    val w = TORSO.front.width()
                    val cx = TORSO.front.centerX()
                    for (side in listOf(-1f, 1f)) {
                        // Straps sit 26% of the torso width from centre (30.7 units for width
                        // 118), each 14 wide and 112 long, with a darker 18-unit clip near the
                        // bottom.
                        val sx = cx + side * w * .26f
                        fillXY(sx - 7f, TORSO.front.top, sx + 7f, TORSO.front.top + 112f, c)
                    }
                    val dark = shade(c, .78f)
                    for (side in listOf(-1f, 1f)) {
                        val sx = cx + side * w * .26f
                        fillXY(sx - 9f, TORSO.front.top + 100f, sx + 9f, TORSO.front.top + 114f, dark)
                    }
                }
                "acc_bag" -> {
                    val c = accColor(accId)
                    // The bag strap is a thick diagonal stroke on front and back. The style is set
                    // back to FILL afterwards because the fill helpers rely on it.
                    paint.style = Paint.Style.STROKE
                    paint.strokeCap = Paint.Cap.ROUND
                    paint.color = shade(c, .72f)
                    paint.strokeWidth = 14f
                    for (face in listOf(TORSO.front, TORSO.back)) {
                        canvas.drawLine(face.left + 12f, face.top + 6f, face.right - 16f, face.bottom - 26f, paint)
                    }
                    paint.style = Paint.Style.FILL
                    fillXY(TORSO.front.right - 60f, TORSO.front.bottom - 64f, TORSO.front.right - 36f, TORSO.front.bottom - 40f, shade(c, .72f))
                }
                "acc_glasses" -> {
                    // Frames are 28×30 outlined boxes around each eye, joined by a bridge from
                    // hcx−8 to hcx+8.
                    paint.color = accColor(accId)
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 5f
                    for (side in listOf(-1f, 1f)) {
                        val ex = hcx + side * 22f
                        canvas.drawRect(ex - 14f, ey - 5f, ex + 14f, ey + 25f, paint)
                    }
                    canvas.drawLine(hcx - 22f + 14f, ey + 8f, hcx + 22f - 14f, ey + 8f, paint)
                    paint.style = Paint.Style.FILL
                }
            }
        }
    }

    /**
     * Chooses the same pants and shoe colours as draw's leg layers: skin for shorts and skirts,
     * otherwise the bottom colour. Sole colour is an override that falls back to a light grey.
     */
    fun legPalette(raw: CharacterAppearance): LegPalette {
        val appearance = raw.normalized()
        val pants = if (appearance.bottom == "bottom_shorts" || appearance.bottom == "bottom_skirt") {
            parse(appearance.skin)
        } else {
            garmentColor(appearance.bottomColor, CharacterSlot.Bottom, appearance.bottom, "#3D5A80")
        }
        val shoeHex = CharacterAppearance.normalizeHex(appearance.shoeColor, "").ifEmpty { SHOE_COLOR }
        val soleHex = CharacterAppearance.normalizeHex(appearance.soleColor, "").ifEmpty { "#EEEEEE" }
        return LegPalette(pants, parse(shoeHex), parse(soleHex))
    }

    /**
     * Colour ints as returned by Color.parseColor and garmentColor.
     */
    data class LegPalette(val pants: Int, val shoe: Int, val sole: Int)
}
