package app.valrodex.core.character

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * First-person legs: the character's legs rendered at the bottom of the
 * viewfinder as the phone goes vertical.
 *
 * A pure renderer in normalized frame coordinates: [frame] turns the
 * camera pitch into polygons only — no Android types — so the tilt →
 * emergence envelope, the gait and the foreshortening are all plain-JVM
 * testable.
 *
 * ## Geometry (parts)
 *
 * - **pants** ([Part.PANTS]): a thigh quad from hip to knee, a shin quad
 *   from knee to ankle and a darker hem band at the ankle.
 * - **shoe** ([Part.SHOE]): a dark outer side strip, the light boot body
 *   from the hem down to the foot and a toe cap below it.
 * - **sole** ([Part.SOLE]): a welt along the outer edge and, while the
 *   heel rolls, a light band above the ankle line.
 *
 * ## Foreshortening
 *
 * Each leg is skewed horizontally by `skew · (FOLD_EDGE − y)`, where the
 * skew follows the placement yaw.
 *
 * ## Motion
 *
 * [stride] scales the gait amplitude (body bob, sway, step lift, knee bend
 * and heel roll); [phase] is the position in the walk cycle, the right leg
 * running half a cycle ahead of the left. [strideFor], [advancePhase],
 * [advancePhaseBySteps], [alignToContact] and [footfallsBetween] are the
 * caller's helpers to drive them.
 */
object FirstPersonLegs {

    /** Pitch range over which the legs emerge. */
    const val FULL_AT_DEG = 58.0   // legs fully inline
    const val APPEAR_FROM_DEG = 25.0 // legs start emerging

    /** Camera vertical field of view, degrees. */
    const val CAMERA_VFOV_DEG = 66f

    /** Camera eye height above the ground, metres. */
    const val EYE_HEIGHT_M: Float = 1.6f

    /** Highest normalized frame position the legs' top may reach
     *  (see [legsTopFrame]). */
    const val BAND_TOP_FRAME: Float = 0.66f

    // --- Foot kinematics -------------------------------------------------
    // Toe line while the legs are hidden; the skew pivots around it too.
    private const val FOLD_EDGE = 1.1f
    // Toe line at the full pose.
    private val TARGET_TOE_Y = 0.42500007f
    /** Minimum measurable walking pace; also the visible-stride floor. */
    const val WALK_MIN_MPS = 0.3f
    /** Above this pace the legs read as full-speed walking. */
    const val WALK_FULL_MPS = 1.4f
    val STEP_LENGTH_M = 0.72f
    val MIN_STEP_LENGTH_M = 0.45f
    val MAX_STEP_LENGTH_M = 1.2f
    /** Two footfalls per locomotion cycle. */
    const val STEPS_PER_CYCLE: Int = 2

    // Vertical lift of the foot over a step.
    private const val STEP_PULSE_Y = 0.62f
    // Body bob peak, frame units.
    private const val BOB_Y = 0.012f

    /** Horizontal sway peak over one cycle. */
    private const val SWAY_X = 0.020f

    // Share of the phase gap that [alignToContact] closes.
    private const val ALIGN_GAIN = 0.35f
    // Horizontal skew per unit of tan(yaw).
    private const val SKEW_GAIN = 0.4f

    /** Geometry half-widths/lengths — all in normalized frame units. */
    private const val LEG_X = 0.100f      // hip x-offset from center
    private const val THIGH_HW = 0.085f   // widest pant plane
    private const val KNEE_HW = 0.082f
    private const val SHIN_HW = 0.080f
    private const val BOOT_HW = 0.086f
    private const val TOE_CAP_H = 0.055f  // toe cap height
    private const val SIDE_W = 0.012f     // dark outer side strip width
    private const val WELT_W = 0.008f     // sole welt width
    private const val SHIN_SPAN = 0.240f  // knee → ankle (y-units)
    private const val THIGH_SPAN = 0.300f // hip → knee (y-units)
    private const val FOOT_SPAN = 0.200f  // ankle → foot (y-units)
    private const val KNEE_SHORTEN = 0.45f
    private const val THIGH_SHORTEN = 0.18f
    // Share of the cycle over which the heel roll fades after the strike.
    private const val ROLL_FRACTION = 0.16f
    // How far the foot rises while the heel rolls.
    private const val ROLL_TOE_UP = 0.05f

    /** Pitch in degrees from an accelerometer vector; 0 when a component
     *  is NaN or the vector is too short to carry gravity. */
    fun tiltPitchDeg(ax: Float, ay: Float, az: Float): Float {
        if (ax.isNaN() || ay.isNaN() || az.isNaN()) return 0f
        val g = sqrt(ax * ax + ay * ay + az * az)
        // A near-zero vector has no usable direction, so it reads as level, like NaN input.
        if (g < 0.5f) return 0f
        // The ratio can round a hair past ±1, where asin returns NaN. The clamp keeps the result
        // within −90..90 degrees.
        return (asin((az / g).coerceIn(-1f, 1f)) * 180.0 / PI).toFloat()
    }

    /** Smoothstep emergence (0..1) between [APPEAR_FROM_DEG] and [FULL_AT_DEG]. */
    fun progress(pitchDeg: Float): Float {
        if (pitchDeg.isNaN()) return 0f
        val t = ((pitchDeg - APPEAR_FROM_DEG) / (FULL_AT_DEG - APPEAR_FROM_DEG)).coerceIn(0.0, 1.0).toFloat()
        // Smoothstep 3t² − 2t³: a pitch of 41.5° gives t = 0.5 and progress 0.5. The slope is zero
        // at both ends.
        return t * t * (3f - t * 2f)
    }

    /** Returns the vertical frame position (0..1) of the legs' top;
     *  1 while the legs are hidden. */
    fun legsTopFrame(pitchDeg: Float): Float {
        val p = progress(pitchDeg)
        if (p <= 0f) return 1f
        // At full emergence (p = 1) this is (0.425 − 0.105 + 1) / 2 ≈ 0.66, the BAND_TOP_FRAME
        // floor. The (y + 1) / 2 maps a −1..1 coordinate onto 0..1.
        return (((TARGET_TOE_Y - FOLD_EDGE) * p + FOLD_EDGE - 0.105000004f + 1f) / 2f)
            .coerceIn(BAND_TOP_FRAME, 1f)
    }

    /** Render one frame of the legs. Returns no polys when there is
     *  nothing on screen.
     *
     *  - **[stride]** (how *much* the legs move), clamped to 0..1.
     *  - **[phase]** (the stepping position in the walk cycle).
     *  - **[place]** offsets, yaws and fades the pair. */
    fun frame(
        pitchDeg: Float,
        aspect: Float,
        stride: Float = 0f,
        phase: Float = 0f,
        place: Placement = Placement.NONE,
    ): Frame {
        if (pitchDeg.isNaN() || aspect.isNaN() || aspect <= 0f) {
            return Frame(emptyList(), visible = false, progress = 0f, alpha = 0f)
        }
        val t = progress(pitchDeg)
        val alpha = t * sanitizeAlpha(place.alpha)
        // Progress is still reported when nothing is drawn, so callers can follow the envelope
        // while the legs are hidden.
        if (t <= 0.001f || alpha <= 0.001f) {
            return Frame(emptyList(), visible = false, progress = t, alpha = alpha)
        }
        val s = if (stride.isFinite()) stride.coerceIn(0f, 1f) else 0f
        val ph = if (phase.isFinite()) wrapPhase(phase) else 0f
        // Each placement value is clamped, and a non-finite one falls back to 0, so one bad input
        // cannot put NaN into vertices.
        val offsetX = if (place.offsetX.isFinite()) place.offsetX.coerceIn(-0.35f, 0.35f) else 0f
        val offsetY = if (place.offsetY.isFinite()) place.offsetY.coerceIn(-0.3f, 0.45f) else 0f
        val yaw = if (place.yawDeg.isFinite()) place.yawDeg.coerceIn(-25f, 25f) else 0f
        // At the 25° yaw limit the skew is tan(25°) × 0.4 ≈ 0.19.
        val skew = tan(yaw * PI.toFloat() / 180f) * SKEW_GAIN
        // Body bob twice per cycle, sway once.
        val bob = (1f - cos(4.0 * PI * ph).toFloat()) * -BOB_Y * 0.5f * s
        // Sway peaks at ∓SWAY_X × stride at phases 0.25 and 0.75.
        val sway = sin(2.0 * PI * ph).toFloat() * -SWAY_X * s
        // Each leg adds at most 8 polys (7 without the heel-roll band), so 16 holds both.
        val polys = ArrayList<Poly>(16)
        val x = offsetX + sway
        val y = offsetY + bob
        // Both legs take the same bob and sway, so the pair moves as one body.
        polys.addAll(leg(-1, t, s, ph, x, y, skew))
        polys.addAll(leg(1, t, s, ph, x, y, skew))
        return Frame(polys, visible = true, progress = t, alpha = alpha)
    }

    /** Map measured walking speed to stride amplitude. */
    fun strideFor(speedMps: Float?): Float =
        strideFor(speedMps, STEP_LENGTH_M)

    /** Map measured walking speed to stride amplitude, scaled by
     *  [stepLengthM] relative to [STEP_LENGTH_M]. */
    fun strideFor(speedMps: Float?, stepLengthM: Float): Float {
        if (speedMps == null || !speedMps.isFinite()) return 0f
        // 0.85 m/s gives (0.85 − 0.3) / 1.1 = 0.5. Paces at or below WALK_MIN_MPS give 0, and
        // paces from WALK_FULL_MPS up give 1.
        val base = ((speedMps - WALK_MIN_MPS) / (WALK_FULL_MPS - WALK_MIN_MPS))
            .coerceIn(0f, 1f)
        // A step length of 0.9 m scales by 1.25, so a base of 0.5 becomes 0.625. Lengths outside
        // 0.432..0.9 m act like those ends.
        val scale = if (stepLengthM.isFinite()) (stepLengthM / STEP_LENGTH_M).coerceIn(0.6f, 1.25f) else 1f
        // With a scale up to 1.25 the product can pass 1.
        return (base * scale).coerceIn(0f, 1f)
    }

    /** Advance the walk phase from measured pace: one cycle per
     *  [STEPS_PER_CYCLE] steps of [STEP_LENGTH_M]. Paces at or below
     *  [WALK_MIN_MPS] leave the phase where it is. */
    fun advancePhase(
        phase: Float,
        speedMps: Float?,
        dtSeconds: Float,
    ): Float {
        // A non-finite phase restarts at 0. Every exit wraps, so even an unchanged phase comes
        // back within 0..1.
        val current = if (phase.isFinite()) phase else 0f
        if (speedMps == null || !speedMps.isFinite() || speedMps <= WALK_MIN_MPS) {
            return wrapPhase(current)
        }
        if (!dtSeconds.isFinite() || dtSeconds <= 0f) return wrapPhase(current)
        // One cycle covers 2 × 0.72 = 1.44 m, so 1.44 m/s over 0.5 s adds 0.5, one step.
        return wrapPhase(current + speedMps * dtSeconds / (STEP_LENGTH_M * STEPS_PER_CYCLE))
    }

    /** Advance the walk phase by measured step cadence. */
    fun advancePhaseBySteps(phase: Float, stepsPerSecond: Float, dtSeconds: Float): Float {
        val current = if (phase.isFinite()) phase else 0f
        if (!stepsPerSecond.isFinite() || stepsPerSecond <= 0f) return wrapPhase(current)
        if (!dtSeconds.isFinite() || dtSeconds <= 0f) return wrapPhase(current)
        // 2 steps/s over 0.25 s adds 0.25.
        return wrapPhase(current + stepsPerSecond * dtSeconds / STEPS_PER_CYCLE)
    }

    /**
     * Nudge the walk phase toward the nearest footfall, closing
     * [ALIGN_GAIN] of the gap, capped at [maxCorrection] (itself clamped
     * to 0..0.25).
     */
    fun alignToContact(phase: Float, maxCorrection: Float = 0.020f): Float {
        val current = if (phase.isFinite()) wrapPhase(phase) else 0f
        val limit = if (maxCorrection.isFinite()) maxCorrection.coerceIn(0f, 0.25f) else 0f
        if (limit <= 0f) return current
        val steps = STEPS_PER_CYCLE.toFloat()
        // The target is 0, 0.5 or 1 (1 wraps to 0). round sends ties to even, so 0.25 aims back at
        // 0 and 0.75 forward at 1. For 0.46 the move is 0.04 × 0.35 = 0.014, giving 0.474. For 0.9
        // the move is 0.035, capped to 0.02, giving 0.92.
        val correction = round(current * steps) / steps - current
        if (correction == 0f) return current
        return wrapPhase(current + (correction * ALIGN_GAIN).coerceIn(-limit, limit))
    }

    /**
     * Count footfalls crossed while the walk phase advances from
     * [prevPhase] to [nextPhase] (each taken modulo 1).
     *
     * Returns 0 when the phase did not move or a value is not finite.
     * Capped at [STEPS_PER_CYCLE] (the most feet that can plant in one
     * cycle).
     */
    fun footfallsBetween(prevPhase: Float, nextPhase: Float): Int {
        if (!prevPhase.isFinite() || !nextPhase.isFinite()) return 0
        val a = prevPhase - floor(prevPhase)
        var b = nextPhase - floor(nextPhase)
        // The phase is taken to move forward only, so any decrease reads as a wrap past 1 and b
        // lies in [a, a + 1).
        if (b < a) b += 1f // phase wrapped: count into the crossed boundary
        // A move of exactly one whole cycle also lands here and counts 0.
        if (b == a) return 0 // no motion this window -> no new footfall
        // A cycle has [STEPS_PER_CYCLE] footfalls, so the step a phase sits
        // in is floor(phase * STEPS_PER_CYCLE).
        val cycleA = floor(a * STEPS_PER_CYCLE).toInt()
        // 0.9 → 0.1 gives b = 1.1, floor(1.8) = 1 and floor(2.2) = 2, so one footfall. Since b < a
        // + 1 the difference is at most 2.
        val cycleB = floor(b * STEPS_PER_CYCLE).toInt()
        return (cycleB - cycleA).coerceIn(0, STEPS_PER_CYCLE)
    }

    /**
     * Per-leg gait signal for one phase.
     *
     *  - [reach] is the foot's fore/aft travel in `[-1, 1]`: it falls
     *    linearly from 1 to -1 over the planted half and follows `-cos`
     *    over the swing.
     *  - [bend] is the knee's bend: a small pre-bend fading with the heel
     *    roll while planted, `sin` over the swing.
     *  - [grounded] is `1` on the planted half, `0` on the swing.
     *  - [heelRoll] is `1` at the strike, fading to `0` over
     *    [ROLL_FRACTION] of the cycle.
     */
    data class LegCycle(
        val reach: Float,
        val bend: Float,   // knee bend 0..1
        val grounded: Float, // 1 planted, 0 swinging
        val heelRoll: Float, // 0..1, fades after the strike
    )

    /**
     * Phase 0 is the heel strike. [0, 0.5) is planted and [0.5, 1) is swing.
     */
    fun legCycle(phi: Float): LegCycle {
        val p = if (phi.isFinite()) wrapPhase(phi) else 0f
        val strike = 0.5f
        return if (p < strike) {
            // Planted half: the heel roll and knee pre-bend fade out
            // right after the strike.
            val heel = (1f - p / ROLL_FRACTION).coerceIn(0f, 1f)
            // Reach falls from 1 at p = 0 to −1 at 0.5. Heel is 1 at the strike, 0.5 at p = 0.08
            // and 0 from 0.16 on.
            LegCycle(reach = 1f - p * 2f * 2f, bend = 0.25f * heel, grounded = 1f, heelRoll = heel)
        } else {
            // Swing: the knee bends up once and back down.
            val swingPhase = (p - strike) * 2f * PI
            // swingPhase runs 0..π, so reach climbs from −1 back to 1, meeting the planted half at
            // both ends. Bend peaks at 1 at p = 0.75.
            LegCycle(reach = -cos(swingPhase).toFloat(), bend = sin(swingPhase).toFloat(), grounded = 0f, heelRoll = 0f)
        }
    }

    /**
     * Shade an ARGB color for a [tone]: [Tone.LIGHT] blends 16% toward
     * white, [Tone.DARK] 24% toward black, [Tone.MAIN] keeps it. A zero
     * alpha becomes opaque.
     */
    fun toneColor(argb: Int, tone: Tone): Int {
        val opaque = 255
        val a = (argb ushr 24) and 0xFF
        val r = (argb ushr 16) and 0xFF
        val g = (argb ushr 8) and 0xFF
        val b = argb and 0xFF
        val mix = when (tone) {
            Tone.MAIN -> 0f
            Tone.LIGHT -> 0.16f
            Tone.DARK -> 0.24f
        }
        // For a channel of 200, LIGHT gives 200 + 55 × 0.16 = 208.8, truncated to 208, and DARK
        // gives 200 − 48 = 152.
        val target = if (tone == Tone.DARK) 0 else 255
        fun ch(channel: Int): Int =
            (channel + (target - channel) * mix).toInt().coerceIn(0, 255)
        // Alpha is never toned. Only an alpha of exactly 0 is replaced, so fully transparent input
        // comes out opaque.
        return ((if (a != 0) a else opaque) shl 24) or (ch(r) shl 16) or (ch(g) shl 8) or ch(b)
    }

    private fun leg(side: Int, t: Float, stride: Float, phase: Float, placeX: Float, placeY: Float, skew: Float): List<Poly> {
        val sideF = side.toFloat()
        // The right leg runs half a cycle ahead of the left.
        val cycle = legCycle(phase + if (sideF < 0f) 0f else 0.5f)
        val bend = cycle.bend * stride
        val roll = cycle.heelRoll * stride
        // With stride 0 the pulse rests at 0.5 × t. At stride 1 it spans 0 at reach 1 (the strike)
        // to t at reach −1, shifting the toe line by up to 0.62.
        val pulse = ((0.5f - (cycle.reach + 1f) * 0.5f) * stride + 0.5f) * t
        // At t = 1 and stride 0 the toe line sits at 0.425 + 0.31 = 0.735. At t = 0 it sits on
        // FOLD_EDGE plus placeY.
        val toeY = (TARGET_TOE_Y - FOLD_EDGE) * t + FOLD_EDGE + pulse * STEP_PULSE_Y + placeY
        // Only the foot line moves with the heel roll. The ankle and everything above hang off
        // toeY.
        val footY = toeY - ROLL_TOE_UP * roll
        // Hip spacing runs from 60% at t = 0 to 100% at t = 1, and widths from 62% to 100%.
        val hipX = xScale(LEG_X, t) * sideF + placeX
        val thighHw = widthAt(THIGH_HW, t)
        val kneeHw = widthAt(KNEE_HW, t)
        val shinHw = widthAt(SHIN_HW, t)
        val bootHw = widthAt(BOOT_HW, t)
        val ankleY = toeY + FOOT_SPAN
        // Full bend shortens the shin to 0.24 × 0.55 = 0.132 and the thigh to 0.3 × 0.82 = 0.246.
        // Unbent, the hip sits 0.74 beyond the toe line.
        val kneeY = (1f - KNEE_SHORTEN * bend) * SHIN_SPAN + ankleY
        val hipY = (1f - bend * THIGH_SHORTEN) * THIGH_SPAN + kneeY
        // Foreshortening skew around the fold edge.
        fun sx(y: Float): Float = hipX + skew * (FOLD_EDGE - y)
        val hipSx = sx(hipY)
        val kneeSx = sx(kneeY)
        val ankleSx = sx(ankleY)
        val footSx = sx(footY)
        val polys = ArrayList<Poly>(8)
        // Thigh.
        polys.add(
            Poly(
                Part.PANTS, Tone.MAIN,
                listOf(
                    Vec2(hipSx - thighHw, hipY), Vec2(hipSx + thighHw, hipY),
                    Vec2(kneeSx + kneeHw, kneeY), Vec2(kneeSx - kneeHw, kneeY),
                ),
            )
        )
        // Shin.
        polys.add(
            Poly(
                Part.PANTS, Tone.MAIN,
                listOf(
                    Vec2(kneeSx - kneeHw, kneeY), Vec2(kneeSx + kneeHw, kneeY),
                    Vec2(ankleSx + shinHw, ankleY), Vec2(ankleSx - shinHw, ankleY),
                ),
            )
        )
        // Hem band.
        val hemHw = 1.02f * shinHw
        // The hem reaches 0.7 shin half-widths from the ankle toward the foot, overlapping the
        // boot top.
        val hemTop = ankleY - shinHw * 0.7f
        polys.add(
            Poly(
                Part.PANTS, Tone.DARK,
                listOf(
                    Vec2(ankleSx - hemHw, hemTop), Vec2(hemHw + ankleSx, hemTop),
                    Vec2(hemHw + ankleSx, ankleY), Vec2(ankleSx - hemHw, ankleY),
                ),
            )
        )
        // Outer side strip of the boot.
        val edgeX = sideF * bootHw + ankleSx
        // Multiplying by side puts the strip on each leg's outer edge.
        val sideX = (bootHw + SIDE_W) * sideF + ankleSx
        polys.add(
            Poly(
                Part.SHOE, Tone.DARK,
                listOf(
                    Vec2(edgeX, ankleY), Vec2(edgeX, footY),
                    Vec2(sideX, footY - 0.0072000003f), Vec2(sideX, ankleY - 0.0072000003f),
                ),
            )
        )
        // Sole welt.
        val weltX = (bootHw + WELT_W) * sideF + ankleSx
        polys.add(
            Poly(
                Part.SOLE, Tone.MAIN,
                listOf(Vec2(edgeX, ankleY), Vec2(edgeX, footY), Vec2(weltX, footY), Vec2(weltX, ankleY)),
            )
        )
        // Heel roll band.
        if (roll > 0.01f) {
            val rollHw = 0.94f * bootHw
            val rollY = roll * 0.035f + ankleY
            polys.add(
                Poly(
                    Part.SOLE, Tone.LIGHT,
                    listOf(
                        Vec2(ankleSx - rollHw, rollY), Vec2(rollHw + ankleSx, rollY),
                        Vec2(ankleSx + bootHw, ankleY), Vec2(ankleSx - bootHw, ankleY),
                    ),
                )
            )
        }
        // Boot body.
        polys.add(
            Poly(
                Part.SHOE, Tone.LIGHT,
                listOf(
                    Vec2(ankleSx - bootHw, ankleY), Vec2(ankleSx + bootHw, ankleY),
                    Vec2(footSx + bootHw, footY), Vec2(footSx - bootHw, footY),
                ),
            )
        )
        // Toe cap.
        val capHw = 0.86f * bootHw
        val capY = footY - TOE_CAP_H
        polys.add(
            Poly(
                Part.SHOE, Tone.MAIN,
                listOf(
                    Vec2(footSx - bootHw, footY), Vec2(footSx + bootHw, footY),
                    Vec2(footSx + capHw, capY), Vec2(footSx - capHw, capY),
                ),
            )
        )
        return polys
    }

    enum class Tone { MAIN, LIGHT, DARK }

    data class Vec2(val x: Float, val y: Float)

    enum class Part { PANTS, SHOE, SOLE }

    /** Offset (frame units), yaw (degrees) and alpha applied to the pair. */
    data class Placement(
        val offsetX: Float = 0f,
        val offsetY: Float = 0f,
        val yawDeg: Float = 0f,
        val alpha: Float = 1f,
    ) {
        companion object {
            val NONE: Placement = Placement()
        }
    }

    /** One filled polygon of a leg. */
    data class Poly(
        val part: Part,
        val tone: Tone,
        val pts: List<Vec2>,
    )

    /** Everything one renderer call produces. */
    data class Frame(
        val polys: List<Poly>,
        val visible: Boolean,
        val progress: Float,
        val alpha: Float,
    )

    /**
     * A non-finite alpha leaves the pair fully shown rather than hidden.
     */
    private fun sanitizeAlpha(a: Float): Float =
        if (a.isFinite()) a.coerceIn(0f, 1f) else 1f

    private fun widthAt(v: Float, t: Float): Float =
        v * (0.62f + 0.38f * t)

    private fun xScale(v: Float, t: Float): Float = v * (0.6f + 0.4f * t)

    /**
     * Kotlin's % keeps the dividend's sign, so −0.25 % 1 is −0.25 and becomes 0.75.
     */
    private fun wrapPhase(v: Float): Float { val f = v % 1f; return if (f < 0f) f + 1f else f }
}
