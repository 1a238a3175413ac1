/*
 * Lays out a blocky character as flat, scaled rectangles for a 2D paper-doll view. parts() sizes
 * the body and any hat crown to fill the requested height and centres them horizontally. It emits
 * legs, arms, torso and head in that order, then the hat crown and brim, so later rectangles draw
 * over earlier ones. A walk phase run through FirstPersonLegs.legCycle lifts each leg and shortens
 * the arm on the other side. Hat shape comes from hatGeometry's BlockyProps boxes, and the brim
 * uses the hat colour darkened by shadeHex.
 */
package app.valrodex.core.character

import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.model.CharacterSlot
import kotlin.math.abs

object CharacterPaperDoll {
    enum class Face {
        HeadFront, TorsoFront, ArmRightFront, ArmLeftFront, LegRightFront, LegLeftFront,
        HeadBack, TorsoBack, ArmRightBack, ArmLeftBack, LegRightBack, LegLeftBack;

        companion object {
            /**
             * Returns faces in the same order that parts emits them; the back view swaps left and
             * right because the figure is seen from behind.
             */
            fun widoczneW(view: View): List<Face> = when (view) {
                View.Front -> listOf(
                    LegRightFront, LegLeftFront,
                    ArmRightFront, ArmLeftFront,
                    TorsoFront, HeadFront,
                )
                View.Back -> listOf(
                    LegLeftBack, LegRightBack,
                    ArmLeftBack, ArmRightBack,
                    TorsoBack, HeadBack,
                )
            }
        }
    }

    const val HeadWidth = 1.0f
    const val HeadHeight = 1.0f
    const val TorsoWidth = 0.8f
    const val TorsoHeight = 0.9f
    const val LegWidth = 0.4f
    const val LegHeight = 1.0f
    const val ArmWidth = 0.4f
    const val ArmHeight = 1.1f

    /**
     * Head, torso and leg heights added up: 1.0 + 0.9 + 1.0; the arms end above the legs' bottom,
     * so they add nothing.
     */
    const val BodyHeight = 2.9f
    const val WidestHat = 1.72f

    sealed interface Source {
        data class Atlas(val face: Face) : Source
        data class Solid(val hex: String, val cornerFraction: Float) : Source
    }

    data class Part(val x: Float, val y: Float, val w: Float, val h: Float, val source: Source)

    enum class View { Front, Back }

    data class Walk(val phase: Float = 0f, val amount: Float = 0f) {
        companion object {
            val Stand = Walk()
        }
    }

    const val WalkLegLift = 0.26f
    const val WalkArmLift = 0.12f

    fun parts(
        appearance: CharacterAppearance?,
        widthDp: Float,
        heightDp: Float,
        view: View = View.Front,
        walk: Walk = Walk.Stand,
    ): List<Part> {
        // A zero or negative size yields no parts rather than a zero or negative scale.
        if (widthDp <= 0f || heightDp <= 0f) return emptyList()
        val appearance = (appearance ?: CharacterAppearance.default).normalized()
        val hat = hatGeometry(appearance.hat)
        val topHat = hat?.crownH ?: 0f
        // Dp per body unit: with no hat and a height of 290, scale is 100.
        val scale = heightDp / (BodyHeight + topHat)
        // Body x coordinates are centred on zero, so only x gets this offset.
        val offset = widthDp / 2f
        val bodyTop = topHat + HeadHeight
        val legTop = bodyTop + TorsoHeight

        val faces = mutableListOf<Part>()
        fun part(x: Float, y: Float, w: Float, h: Float, source: Source): Part =
            Part(x * scale + offset, y * scale, w * scale, h * scale, source)

        // Z ze strony patrzacego: przednia sciana leci bezposrednio, tylna jest odbita.
        val front = view == View.Front
        // From behind, the viewer's right-hand slot shows the character's left side, so the
        // mirrored back face fills it.
        val armRight = if (front) Face.ArmRightFront else Face.ArmLeftBack
        val armLeft = if (front) Face.ArmLeftFront else Face.ArmRightBack
        val legRight = if (front) Face.LegRightFront else Face.LegLeftBack
        val legLeft = if (front) Face.LegLeftFront else Face.LegRightBack
        val torso = if (front) Face.TorsoFront else Face.TorsoBack
        val head = if (front) Face.HeadFront else Face.HeadBack

        // Zamach liczony z cyklu nog FirstPersonLegs.
        val amount = walk.amount.coerceIn(0f, 1f)
        // NaN or infinite phases fall back to 0 so legCycle gets a finite input.
        val ph = if (walk.phase.isFinite()) walk.phase else 0f
        // Is zero when amount is zero or the foot is fully grounded, and grows with the leg's bend
        // while it swings.
        fun zamach(shift: Float): Float {
            val cycle = FirstPersonLegs.legCycle(ph + shift)
            return amount * (1f - cycle.grounded) * cycle.bend
        }
        val zR = zamach(0f)
        // A half-cycle shift makes the legs alternate.
        val zL = zamach(0.5f)

        // Nogi unosza sie w zamachu, rece sie skracaja.
        faces += part(-LegWidth, legTop - zR * WalkLegLift, LegWidth, LegHeight, Source.Atlas(legRight))
        faces += part(0f, legTop - zL * WalkLegLift, LegWidth, LegHeight, Source.Atlas(legLeft))

        // Arms sit just outside the legs, at -0.8 and 0.4. Each arm shortens with the opposite
        // leg's swing.
        faces += part(-LegWidth * 2f, bodyTop, LegWidth, ArmHeight - zL * WalkArmLift, Source.Atlas(armRight))
        faces += part(LegWidth, bodyTop, LegWidth, ArmHeight - zR * WalkArmLift, Source.Atlas(armLeft))

        faces += part(-LegWidth, bodyTop, TorsoWidth, TorsoHeight, Source.Atlas(torso))

        // The head starts below the crown height, so the crown occupies y = 0 to topHat.
        faces += part(-HeadWidth / 2f, topHat, HeadWidth, HeadHeight, Source.Atlas(head))

        if (hat != null) {
            val color = hatColor(appearance)
            faces += part(-hat.crownW / 2f, 0f, hat.crownW, hat.crownH, Source.Solid(color, CrownCorner))
            if (hat.brimW > 0f && hat.brimH > 0f) {
                // The brim's bottom edge lines up with the top of the head.
                val brimY = topHat - hat.brimH
                faces += part(-hat.brimW / 2f, brimY, hat.brimW, hat.brimH, Source.Solid(shadeHex(color, BrimShade), BrimCorner))
            }
        }
        return faces
    }

    private const val BrimOutFront = 1.0f
    const val CrownCorner = 0.35f
    const val BrimCorner = 0.5f
    const val BrimShade = 0.78f

    data class Hat(val crownW: Float, val crownH: Float, val brimW: Float, val brimH: Float)

    fun hatGeometry(hat: String): Hat? {
        /**
         * Returns null for no hat, or when the kit has no boxes.
         */
        if (hat.isBlank() || hat == "hat_none") return null
        val boxes = BlockyProps.kits(hat).flatMap { it.boxes }
        val crown = boxes.firstOrNull() ?: return null
        // Rondo: box najdalej w osi z, a gdy takiego brak, najszerszy box wyraznie szerszy od korony.
        val others = boxes.filter { it !== crown }
        /**
         * A box whose |cz| is at least 1 counts as the brim; otherwise the widest box at least
         * 1.15 times the crown's width is used.
         */
        val brim = others.filter { abs(it.cz) >= 1f }
            .maxByOrNull { abs(it.cz) }
            ?: others.filter { it.sx >= crown.sx * BrimWiderThanCrown }
                .maxByOrNull { it.sx }
        /**
         * Without a brim, width and height are 0, and parts then draws no brim.
         */
        return Hat(crown.sx, crown.sy, brim?.sx ?: 0f, brim?.sy ?: 0f)
    }

    // Kolor z wygladu, potem odcien z katalogu, na koncu kolor domyslny.
    fun hatColor(appearance: CharacterAppearance): String =
        CharacterAppearance.normalizeHex(appearance.hatColor, "")
            .ifEmpty {
                // Used only when the appearance has no valid hatColor.
                WardrobeCatalog.find(CharacterSlot.Hat, appearance.hat)?.previewTint
                    ?.let { CharacterAppearance.normalizeHex(it, "") }
                    .orEmpty()
                    .ifEmpty { FallbackHatColor }
            }

    fun shadeHex(hex: String, factor: Float): String {
        // Scales one channel and clamps it to 0..255, so factors above 1 saturate.
        fun kanal(value: Int): Int = (value * factor).toInt().coerceIn(0, 255)
        // Drops the leading '#'; for example, "#FF8040" with factor 0.5 becomes "#7F4020".
        val rgb = CharacterAppearance.normalizeHex(hex, FallbackHatColor).substring(1).toInt(16)
        return "#%02X%02X%02X".format(
            kanal((rgb shr 16) and 0xFF),
            kanal((rgb shr 8) and 0xFF),
            kanal(rgb and 0xFF),
        )
    }

    private const val FallbackHatColor = "#2A9D8F"

    private const val BrimWiderThanCrown = 1.15f
}
