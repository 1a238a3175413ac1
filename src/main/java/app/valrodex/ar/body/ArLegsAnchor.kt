package app.valrodex.ar.body

import app.valrodex.core.character.FirstPersonLegs.Placement
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The piece that makes the legs *stand* instead of *slide*. Consumes world-locked
 * pose samples `(x, z, yawDeg)` and emits a device-local [Placement] that
 * shows the feet rooted near the gaze and lagging only during fast turns.
 *
 * ### What this does
 *
 * It simulates the feet as a **world-space point mass attached by a critically damped
 * spring** to a point pinned at a fixed forward/right offset from the device:
 *
 * ```
 *   a_world = ω² * (target - feetPos) - 2 * ω * feetVel
 * ```
 *
 * The feet keep their **world** velocity, accelerating only under the spring force
 * that grows with separation. Leg yaw lags the device yaw exponentially, a device jump
 * larger than [teleportM] carries the feet along instead of dragging them, and opacity
 * fades in while tracking and out while tracking is lost.
 */
class ArLegsAnchor(
    /** Spring natural frequency ω in 1/s (stiffness is ω²). Higher = follows faster. */
    private val followOmega: Float = 9f,
    /** Exponential rate (1/s) at which leg yaw converges to the device yaw. */
    private val yawRate: Float = 6f,
    /** Device jump between samples (metres) above which the feet are moved along with it. */
    private val teleportM: Float = 2.0f,
    /** Alpha fade rate when tracking is lost (1/s). Fade-in uses [fadeInPerSecond]. */
    private val fadeOutPerSecond: Float = 3.0f,
    private val fadeInPerSecond: Float = 1.6f,
    /**
     * Placement units per metre of offset; depth is additionally scaled by [depthGain].
     */
    private val unitsPerMeter: Float = 0.5f,
    private val depthGain: Float = 0.6f,
    /** Forward and right offset (metres) of the rooting point from the device. */
    private val handForwardM: Float = -0.22f,
    private val handRightM: Float = -0.05f,
) {
    companion object {
        /** Ground-plane yaw (deg) of a world-space facing direction — deadzone-guarded. */
        fun yawDegOf(forwardX: Float, forwardZ: Float): Float {
            if (forwardX.isInfinite() || forwardX.isNaN() ||
                forwardZ.isInfinite() || forwardZ.isNaN()
            ) return 0f
            // A near-zero direction has no defined yaw, so it returns 0 instead of atan2 noise.
            return if (abs(forwardX) < 1e-6f && abs(forwardZ) < 1e-6f) {
                0f
            } else {
                // Yaw is measured from +Z toward +X: (0, 1) gives 0, (1, 0) gives 90, and (0, -1)
                // gives 180.
                atan2(forwardX.toDouble(), forwardZ.toDouble()).toFloat() * (180f / PI.toFloat())
            }
        }
    }

    // --- world-space point-mass state (metres, metres/s). -----------------------------
    /** Feet position, world-locked on the ground plane. */
    private var x = 0f
    private var z = 0f
    /** Feet velocity, world-locked. */
    private var vx = 0f
    private var vz = 0f
    /** Leg yaw (degrees), smoothed toward the device yaw so legs lag a turn. */
    private var yawDeg = 0f
    /** Final presentation opacity, driven by tracking recovery. */
    private var alpha = 0f

    private var last: Placement = Placement.NONE.copy(alpha = 0f)
    private var started = false

    /** Previous device position, used to detect a warp between samples. */
    private var hasDevice = false
    private var deviceX = 0f
    private var deviceZ = 0f

    /** Placement of the rooting point when the feet sit exactly on their target. */
    val standOffsetX: Float get() = handRightM * unitsPerMeter
    /**
     * Negative forward offset gives positive depth. The defaults give X = -0.025 and Y = 0.066.
     */
    val standOffsetY: Float get() = -handForwardM * unitsPerMeter * depthGain

    val opacity: Float get() = alpha
    val placement: Placement get() = last
    val ready: Boolean get() = started

    /** Drop all rooting state. */
    fun reset() {
        started = false
        hasDevice = false
        alpha = 0f
        vx = 0f; vz = 0f
        last = Placement.NONE.copy(alpha = 0f)
    }

    /**
     * @param x,z device position (metres; ground plane is XZ).
     * @param yawDeg    device ground yaw in degrees.
     * @param dtSeconds frame delta, clamped to [0, 0.5] so a hitch stays stable.
     * @param tracking false while pose is lost -> alpha fades out.
     * @return device-local placement for the leg quad.
     */
    fun sample(
        x: Float,
        z: Float,
        yawDeg: Float,
        dtSeconds: Float,
        tracking: Boolean,
    ): Placement {
        // A non-finite dt counts as zero, which freezes both motion and fade for this frame.
        val dt = if (dtSeconds.isFinite()) dtSeconds.coerceIn(0f, 0.5f) else 0f

        // Returns before any pose or device state changes, so the last lateral, depth and yaw are
        // kept and only alpha fades. After recovery the jump check compares against the last
        // tracked device position.
        if (!tracking) {
            alpha = (alpha - fadeOutPerSecond * dt).coerceAtLeast(0f)
            last = last.copy(alpha = alpha)
            return last
        }

        val x0 = sanitize(x)
        val z0 = sanitize(z)
        val yaw0 = sanitize(yawDeg)

        if (!started) {
            // First tracked frame: root directly at the target point with zero velocity,
            // so there is no first-frame yank.
            val (tx, tz) = targetOf(x0, z0, yaw0)
            this.x = tx; this.z = tz
            vx = 0f; vz = 0f
            this.yawDeg = yaw0
            started = true
            hasDevice = true
            deviceX = x0; deviceZ = z0
        } else {
            // Teleport snap: measured against the previous device position. Move the
            // feet by the same displacement and stop them instead of dragging them along.
            if (hasDevice && sqrt((x0 - deviceX) * (x0 - deviceX) +
                    (z0 - deviceZ) * (z0 - deviceZ)) > teleportM
            ) {
                // Shifting the feet by the device displacement keeps their world offset from the
                // device across the jump.
                this.x += x0 - deviceX
                this.z += z0 - deviceZ
                vx = 0f; vz = 0f
            }
            deviceX = x0; deviceZ = z0
            hasDevice = true

            // Leg yaw lags the device yaw.
            this.yawDeg = approachAngle(this.yawDeg, yaw0, yawRate, dt)

            // Spring in the *world* plane toward the device-relative forward/right point.
            val (tx, tz) = targetOf(x0, z0, yaw0)
            integrate(tx, tz, dt)
        }

        // Alpha rises only on tracked frames, including the first. From 0 it reaches 1 after 0.625
        // s, and fading out from 1 takes 1/3 s.
        alpha = (alpha + fadeInPerSecond * dt).coerceIn(0f, 1f)
        last = placementOf(x0, z0, yaw0)
        return last
    }

    // ---------------------------------------------------------------------------------

    /** Device-relative forward/right target in world (x,z) for the current pose. */
    private fun targetOf(dx: Float, dz: Float, dyaw: Float): Pair<Float, Float> {
        val r = dyaw * (PI.toFloat() / 180f)
        val sn = sin(r)
        val cs = cos(r)
        // forward=(sn,cs), right=(-cs,sn) in world space.
        val tx = dx + handForwardM * sn + handRightM * (-cs)
        val tz = dz + handForwardM * cs + handRightM * sn
        return tx to tz
    }

    /** Fixed-step semi-implicit Euler so stiffness never diverges on a hitch. */
    private fun integrate(tx: Float, tz: Float, dtIn: Float) {
        if (dtIn <= 0f) return
        // With dt clamped to 0.5 s this runs at most 60 substeps. A 0.02 s frame runs as 1/120 +
        // 1/120 + 1/300 s.
        val subStepSeconds = 1f / 120f
        var remaining = dtIn
        while (remaining > 0f) {
            val step = if (remaining > subStepSeconds) subStepSeconds else remaining
            remaining -= step
            // Critically damped spring: the 2ω damping term settles the feet without overshoot.
            // With ω = 9 the stiffness is 81 per second squared.
            val ax = followOmega * followOmega * (tx - x) - 2f * followOmega * vx
            val az = followOmega * followOmega * (tz - z) - 2f * followOmega * vz
            // Semi-implicit Euler: velocity is updated before position and the new velocity moves
            // the feet. Swapping the two pairs gives explicit Euler, which is less stable at this
            // stiffness.
            vx += ax * step
            vz += az * step
            x += vx * step
            z += vz * step
        }
        // Kill only the tiny settled residual.
        if (abs(tx - x) < 0.0001f && abs(vx) < 0.001f) { x = tx; vx = 0f }
        if (abs(tz - z) < 0.0001f && abs(vz) < 0.001f) { z = tz; vz = 0f }
    }

    private fun placementOf(dx: Float, dz: Float, dyaw: Float): Placement {
        // Express the feet's offset from the device as device-local lateral/depth,
        // scaled to placement units and clamped.
        val ox = x - dx
        val oz = z - dz
        val r = dyaw * (PI.toFloat() / 180f)
        val sn = sin(r)
        val cs = cos(r)
        // Projects the world offset onto right (-cs, sn) and forward (sn, cs). When the feet sit
        // on their target this yields handRightM and -handForwardM, the same values as
        // standOffsetX and standOffsetY.
        val lateral = (ox * (-cs) + oz * sn) * unitsPerMeter
        val depth = (-(ox * sn + oz * cs)) * unitsPerMeter * depthGain
        // Per metre, depth moves 0.3 units and lateral 0.5 units. So the feet are held within 1.5
        // m behind, 1 m ahead and 0.7 m to either side.
        val footDepth = depth.coerceIn(-0.3f, 0.45f)
        val footLateral = lateral.coerceIn(-0.35f, 0.35f)
        // Leg yaw minus device yaw, wrapped. It is nonzero only while the legs lag a turn.
        val yawLag = shortAngle(dyaw, yawDeg)
        return Placement(footLateral, footDepth, yawLag, alpha)
    }

    /** Exponential approach toward a target angle, shortest signed path. */
    private fun approachAngle(current: Float, target: Float, rate: Float, dtSeconds: Float): Float {
        if (dtSeconds <= 0f || rate <= 0f) return current
        val delta = shortAngle(current, target)
        // Frame-rate independent blend. At rate 6 and dt 1/60 s, 1 - e^-0.1 ≈ 0.095 closes about
        // 9.5% of the gap each frame.
        val blend = 1f - exp(-rate * dtSeconds)
        return current + delta * blend
    }

    /** Signed shortest angular delta in degrees, wrapped inside (-180, 180]. */
    private fun shortAngle(base: Float, target: Float): Float {
        // Kotlin's % keeps the dividend's sign, so d starts in (-360, 360). For base 170 and
        // target -170, d = -340 % 360 = -340, which becomes 20.
        var d = (target - base) % 360f
        if (d > 180f) d -= 360f
        if (d <= -180f) d += 360f
        return d
    }

    private fun sanitize(v: Float): Float = if (v.isInfinite() || v.isNaN()) 0f else v
}
