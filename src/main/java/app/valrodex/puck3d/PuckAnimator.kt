/*
 * Computes the per-frame node pose of a PuckScene from idle, walk, ride, sleep and emote state.
 * Callers set state through setRide, setWalking and emoteFrame; those writes go to volatile
 * fields. advance(dt) then applies any pending clip switch, moves the clip, fade and wheel/crank
 * timers, and rebuilds every node's global matrix, which globalMatrix reads. Each frame is built
 * in layers: the sampled clip (blended with the outgoing clip during a fade), then emote offsets
 * on the root and head, then ride rotations, then a parent-to-child walk. Per-node working arrays
 * are allocated once here and reused on every frame.
 */
package app.valrodex.puck3d

import android.opengl.Matrix
import app.valrodex.core.character.BlockyVehicles
import app.valrodex.core.character.RideKinematics
import app.valrodex.core.character.VehicleSpec
import app.valrodex.core.settings.TravelMode
import java.util.Arrays
import kotlin.math.acos
import kotlin.math.sin

class PuckAnimator(val scene: PuckScene) {

    /**
     * Each clip index is -1 when the scene has no clip with that name. The sleep pose uses the
     * clip named "static".
     */
    private val idleClip = scene.animations.indexOfFirst { it.name == "idle" }
    private val walkClip = scene.animations.indexOfFirst { it.name == "walk" }
    private val sleepClip = scene.animations.indexOfFirst { it.name == "static" }

    private val frontWheelIndex = scene.nodes.indexOfFirst { it.name == "vehicle-wheel-front" }
    private val rearWheelIndex = scene.nodes.indexOfFirst { it.name == "vehicle-wheel-rear" }
    private val crankIndex = scene.nodes.indexOfFirst { it.name == "vehicle-crank" }
    private val leftLegIndex = scene.nodes.indexOfFirst { it.name == "leg-left" }
    private val rightLegIndex = scene.nodes.indexOfFirst { it.name == "leg-right" }
    private val leftArmIndex = scene.nodes.indexOfFirst { it.name == "arm-left" }
    private val rightArmIndex = scene.nodes.indexOfFirst { it.name == "arm-right" }
    /**
     * Emote lift and pitch act on this node: "character-a" if it exists, else "root". The index is
     * -1 if neither exists.
     */
    private val animRootIndex = scene.nodes.indexOfFirst { it.name == "character-a" }.takeIf { it >= 0 }
        ?: scene.nodes.indexOfFirst { it.name == "root" }
    private val headIndex = scene.nodes.indexOfFirst { it.name == "head" }

    /**
     * The wheel rate carries over between frames, so spinUpDegPerSecond can ease it toward the
     * target rather than jumping.
     */
    private var wheelRateDegPerSec = 0.0
    private var wheelAngleDeg = 0f
    private var crankAngleDeg = 0f
    @Volatile private var rideNow: TravelMode = TravelMode.FOOT

    private val nodeCount = scene.nodes.size
    /**
     * The A buffers hold the current clip's translation, rotation and scale per node. The B
     * buffers hold the outgoing clip's values during a fade. The animated flags mark nodes that a
     * clip channel actually touched.
     */
    private val bufTA = Array(nodeCount) { FloatArray(3) }
    private val bufRA = Array(nodeCount) { FloatArray(4) }
    private val bufSA = Array(nodeCount) { FloatArray(3) }
    private val bufTB = Array(nodeCount) { FloatArray(3) }
    private val bufRB = Array(nodeCount) { FloatArray(4) }
    private val bufSB = Array(nodeCount) { FloatArray(3) }
    private val bufAnimatedA = BooleanArray(nodeCount)
    private val bufAnimatedB = BooleanArray(nodeCount)
    /**
     * bufGlobal is what globalMatrix hands out; advance overwrites it in place.
     */
    private val bufLocal = Array(nodeCount) { FloatArray(16) }
    private val bufGlobal = Array(nodeCount) { FloatArray(16) }
    private val bufVisited = BooleanArray(nodeCount)

    private val tmpQuat = FloatArray(4)
    private val tmpMatA = FloatArray(16)
    private val tmpMatB = FloatArray(16)
    private val tmpMatC = FloatArray(16)

    /**
     * current starts at -1, so the first advance switches to the pending clip as a hard cut with
     * no fade.
     */
    @Volatile private var pendingAnimationIndex = idleClip
    private var currentAnimationIndex = -1
    private var animationTime = 0f
    private var isAnimating = false
    private var walkingNow = false

    /**
     * fadeFromIndex of -1 means no crossfade is running.
     */
    private var fadeFromIndex = -1
    private var fadeFromTime = 0f
    private var fadeAlpha = 1f

    @Volatile private var emote: PuckEmoteFrame? = null

    /**
     * Resolved from rideNow on every read. A null result turns off all ride posing and wheel spin.
     */
    private val vehicle: VehicleSpec?
        get() = BlockyVehicles.forMode(rideNow)

    var emoteFrame: PuckEmoteFrame?
        get() = emote
        set(frame) {
            // Inactive frames are stored as null. Entering sleep queues the sleep clip. Leaving
            // sleep queues the base clip again. Any other frame change leaves the clip choice
            // alone.
            val stripActive = frame?.takeIf { it.isActive }
            val wasSleeping = emote?.sleeping == true
            emote = stripActive
            if (stripActive?.sleeping == true) {
                if (sleepClip >= 0 && pendingAnimationIndex != sleepClip) {
                    pendingAnimationIndex = sleepClip
                }
            } else if (wasSleeping) {
                pendingAnimationIndex = baseClipIndex()
            }
        }

    /**
     * True while a clip is loaded, a fade is running or an emote frame is set. Wheel and crank
     * motion does not count here.
     */
    val needsFrames: Boolean get() = isAnimating || fadeFromIndex >= 0 || emote != null

    /**
     * Gives "-" when no clip is loaded.
     */
    val clipName: String get() = scene.animations.getOrNull(currentAnimationIndex)?.name ?: "-"

    fun setRide(mode: TravelMode) {
        if (rideNow == mode) return
        rideNow = mode
        // While the character sleeps with a sleep clip present, only rideNow changes. The matching
        // base clip is chosen on wake by the emoteFrame setter.
        if (sleepClip < 0 || emote?.sleeping != true) pendingAnimationIndex = baseClipIndex()
    }

    val rideMode: TravelMode get() = rideNow

    // The vehicle's ride clip if the scene has it, otherwise walk or idle.
    private fun baseClipIndex(): Int =
        vehicle?.rideClip
            ?.let { clip -> scene.animations.indexOfFirst { it.name == clip }.takeIf { it >= 0 } }
            ?: if (walkingNow) walkClip else idleClip

    /**
     * Always recomputes the pending clip, even when the flag is unchanged, under the same sleep
     * guard as setRide.
     */
    fun setWalking(walking: Boolean) {
        walkingNow = walking
        if (sleepClip < 0 || emote?.sleeping != true) pendingAnimationIndex = baseClipIndex()
    }

    fun advance(dtSeconds: Float) {
        // A clip change only takes effect here, so writes from other threads are picked up once
        // per frame.
        if (pendingAnimationIndex != currentAnimationIndex) {
            // A fade needs both indices to be valid. Switching from nothing (-1) or to a missing
            // clip is a hard cut.
            if (currentAnimationIndex in scene.animations.indices &&
                pendingAnimationIndex in scene.animations.indices) {
                fadeFromIndex = currentAnimationIndex
                fadeFromTime = animationTime
                fadeAlpha = 0f
            } else {
                fadeFromIndex = -1
                fadeAlpha = 1f
            }
            // The new clip restarts at zero, while the outgoing clip keeps its own running time
            // for the blend.
            currentAnimationIndex = pendingAnimationIndex
            animationTime = 0f
            isAnimating = currentAnimationIndex in scene.animations.indices
        }
        if (isAnimating) {
            animationTime += dtSeconds
            val clip = scene.animations[currentAnimationIndex]
            // Clips loop by modulo. A zero-length clip's time keeps growing, but sampling clamps
            // it to the key range.
            if (clip.duration > 0f) animationTime %= clip.duration
            if (fadeFromIndex >= 0) {
                fadeFromTime += dtSeconds
                val fromClip = scene.animations.getOrNull(fadeFromIndex)
                if (fromClip != null && fromClip.duration > 0f) {
                    fadeFromTime %= fromClip.duration
                }
                // fadeAlpha climbs linearly and reaches 1 after FADE_DURATION. At dt = 1/60 that
                // takes 0.28 × 60 ≈ 16.8, so 17 frames.
                fadeAlpha += dtSeconds / FADE_DURATION
                if (fadeAlpha >= 1f) { fadeAlpha = 1f; fadeFromIndex = -1 }
            }
        }

        // Ride phases advance even when no clip is playing, and the matrices are rebuilt on every
        // call.
        advanceRidePhases(dtSeconds)
        updateNodeMatrices()
    }

    // Spins the wheel rate up toward the vehicle's target rate and derives the crank angle from it.
    private fun advanceRidePhases(dt: Float) {
        val veh = vehicle ?: return
        // A zero or negative dt leaves wheel rate and angles unchanged.
        if (dt <= 0f) return
        val d = dt.toDouble()
        val targetRate = RideKinematics.wheelDegPerSecond(rideNow, veh.wheelRadius.toDouble(), 3.4, walkingNow)
        wheelRateDegPerSec = RideKinematics.spinUpDegPerSecond(wheelRateDegPerSec, targetRate, d)
        // Angles wrap at 360 to stay small. Kotlin's % keeps the sign, so a negative rate gives
        // angles in (-360, 0].
        wheelAngleDeg = (wheelAngleDeg + (wheelRateDegPerSec * d).toFloat()) % 360f
        crankAngleDeg = (crankAngleDeg +
            (RideKinematics.crankDegPerSecond(wheelRateDegPerSec) * d).toFloat()) % 360f
    }

    /**
     * Returns the live buffer rather than a copy. Its contents change on the next advance.
     */
    fun globalMatrix(nodeIndex: Int): FloatArray? =
        if (nodeIndex in 0 until nodeCount) bufGlobal[nodeIndex] else null

    /**
     * pendingAnimationIndex is kept, so the next advance reloads that clip from time zero with no
     * fade. Wheel state is also left as is.
     */
    fun reset() {
        currentAnimationIndex = -1
        fadeFromIndex = -1
        fadeAlpha = 1f
        isAnimating = false
        animationTime = 0f
    }

    private fun evaluateClip(
        clip: PuckAnimation,
        time: Float,
        outT: Array<FloatArray>,
        outR: Array<FloatArray>,
        outS: Array<FloatArray>,
        animated: BooleanArray,
    ) {
        // Every node starts from its rest translation, rotation and scale, so anything a clip does
        // not animate keeps its default.
        for (i in 0 until nodeCount) {
            val n = scene.nodes[i]
            outT[i][0] = n.translation[0]; outT[i][1] = n.translation[1]; outT[i][2] = n.translation[2]
            outR[i][0] = n.rotation[0]; outR[i][1] = n.rotation[1]; outR[i][2] = n.rotation[2]; outR[i][3] = n.rotation[3]
            outS[i][0] = n.scale[0]; outS[i][1] = n.scale[1]; outS[i][2] = n.scale[2]
            animated[i] = false
        }
        for (channel in clip.channels) {
            // Channels pointing at a missing node or sampler are skipped, and any target path
            // other than the three below is ignored.
            if (channel.targetNode !in 0 until nodeCount) continue
            val sampler = clip.samplers.getOrNull(channel.samplerIndex) ?: continue
            when (channel.targetPath) {
                "translation" -> {
                    interpolateInto(sampler, time, outT[channel.targetNode], 3)
                    animated[channel.targetNode] = true
                }
                "rotation" -> {
                    interpolateInto(sampler, time, outR[channel.targetNode], 4)
                    animated[channel.targetNode] = true
                }
                "scale" -> {
                    interpolateInto(sampler, time, outS[channel.targetNode], 3)
                    animated[channel.targetNode] = true
                }
            }
        }
    }

    /**
     * values is flattened, with componentCount floats per key time. If either array is empty,
     * result keeps its rest value.
     */
    private fun interpolateInto(sampler: PuckAnimationSampler, time: Float, result: FloatArray, componentCount: Int) {
        val times = sampler.times
        val values = sampler.values
        if (times.isEmpty() || values.isEmpty()) return
        // Times outside the key range hold the first or last key.
        val clamped = time.coerceIn(times.first(), times.last())
        if (clamped <= times.first()) {
            for (k in 0 until componentCount) result[k] = values[k]
            return
        }
        if (clamped >= times.last()) {
            val lastBase = (times.size - 1) * componentCount
            for (k in 0 until componentCount) result[k] = values[lastBase + k]
            return
        }
        // Binary search keeping times[lo] <= clamped < times[hi]. For times [0,1,2] and clamped
        // 1.5: mid=1 gives lo=1, the loop stops at lo=1, hi=2, and t = 0.5.
        var lo = 0
        var hi = times.size - 1
        while (lo < hi - 1) {
            val mid = (lo + hi) / 2
            if (times[mid] <= clamped) lo = mid else hi = mid
        }
        val t0 = times[lo]
        val t1 = times[hi]
        // Duplicate key times would divide by zero, so t falls back to the lower key.
        val t = if (t1 > t0) (clamped - t0) / (t1 - t0) else 0f
        val baseLo = lo * componentCount
        val baseHi = hi * componentCount

        // STEP holds the lower key's value until the next key.
        if (sampler.interpolation == "STEP") {
            for (k in 0 until componentCount) result[k] = values[baseLo + k]
            return
        }

        // Four components are treated as a rotation quaternion and slerped; three are lerped per
        // component.
        if (componentCount == 4) {
            slerpInto(values, baseLo, values, baseHi, t, result)
        } else {
            for (k in 0 until componentCount) {
                result[k] = (1f - t) * values[baseLo + k] + t * values[baseHi + k]
            }
        }
    }

    /**
     * Spherical linear interpolation between two quaternions given as flat slices in `[qx, qy, qz, qw]` layout.
     * Handles the shortest-arc flip and falls back to nlerp for nearly parallel quaternions to avoid floating-point
     * NaNs from the closed-form formula.
     */
    private fun slerpInto(
        a: FloatArray,
        aOff: Int,
        b: FloatArray,
        bOff: Int,
        t: Float,
        result: FloatArray,
    ) {
        val ax = a[aOff];     val ay = a[aOff + 1]; val az = a[aOff + 2]; val aw = a[aOff + 3]
        var bx = b[bOff];     var by = b[bOff + 1]; var bz = b[bOff + 2]; var bw = b[bOff + 3]
        var dot = ax * bx + ay * by + az * bz + aw * bw
        // q and -q are the same rotation. Flipping b when the dot product is negative makes the
        // blend take the shorter arc.
        if (dot < 0f) {
            bx = -bx; by = -by; bz = -bz; bw = -bw
            dot = -dot
        }
        val s0: Float
        val s1: Float
        // Near dot = 1, sinTheta approaches zero, so plain weights are used and the renormalize
        // below fixes the length.
        if (dot > 0.9995f) {
            s0 = 1f - t
            s1 = t
        } else {
            val theta = acos(dot.coerceIn(-1f, 1f))
            val sinTheta = sin(theta)
            s0 = sin((1f - t) * theta) / sinTheta
            s1 = sin(t * theta) / sinTheta
        }
        val rx = s0 * ax + s1 * bx
        val ry = s0 * ay + s1 * by
        val rz = s0 * az + s1 * bz
        val rw = s0 * aw + s1 * bw
        // Renormalize to guard against numerical drift.
        val mag = kotlin.math.sqrt(rx * rx + ry * ry + rz * rz + rw * rw)
        // A zero-length result falls back to the identity rotation.
        if (mag > 0f) {
            result[0] = rx / mag; result[1] = ry / mag; result[2] = rz / mag; result[3] = rw / mag
        } else {
            result[0] = 0f; result[1] = 0f; result[2] = 0f; result[3] = 1f
        }
    }

    /**
     * Builds the frame in order: sample and blend the clips, compose local matrices, add emote and
     * ride layers, then compute globals.
     */
    private fun updateNodeMatrices() {
        if (nodeCount == 0) return
        val current = scene.animations.getOrNull(currentAnimationIndex)
        if (current != null) {
            evaluateClip(current, animationTime, bufTA, bufRA, bufSA, bufAnimatedA)
            val fadeFrom = scene.animations.getOrNull(fadeFromIndex)
            // Blending only happens while fadeAlpha is below 1. Once advance ends the fade, the
            // current clip is used alone.
            if (fadeFrom != null && fadeAlpha < 1f) {
                evaluateClip(fadeFrom, fadeFromTime, bufTB, bufRB, bufSB, bufAnimatedB)
                val raw = fadeAlpha
                // Smoothstep easing: raw 0.5 stays 0.5, and raw 0.25 becomes 0.0625 × 2.5 =
                // 0.15625, so the blend starts and ends gently.
                val ease = raw * raw * (3f - 2f * raw)
                for (i in 0 until nodeCount) {
                    // A node animated by only one clip is blended against the rest values the
                    // other evaluateClip call wrote for it.
                    if (!bufAnimatedA[i] && !bufAnimatedB[i]) continue
                    val tA = bufTA[i]; val tB = bufTB[i]
                    tA[0] = tB[0] + (tA[0] - tB[0]) * ease
                    tA[1] = tB[1] + (tA[1] - tB[1]) * ease
                    tA[2] = tB[2] + (tA[2] - tB[2]) * ease
                    val sA = bufSA[i]; val sB = bufSB[i]
                    sA[0] = sB[0] + (sA[0] - sB[0]) * ease
                    sA[1] = sB[1] + (sA[1] - sB[1]) * ease
                    sA[2] = sB[2] + (sA[2] - sB[2]) * ease
                    // Rotation goes from the outgoing B quaternion toward the current A by ease.
                    // It is written to tmpQuat first, because the output overwrites bufRA.
                    slerpInto(bufRB[i], 0, bufRA[i], 0, ease, tmpQuat)
                    bufRA[i][0] = tmpQuat[0]; bufRA[i][1] = tmpQuat[1]
                    bufRA[i][2] = tmpQuat[2]; bufRA[i][3] = tmpQuat[3]
                    // Flagged so the loop below builds the node from the blended values instead of
                    // its default matrix.
                    bufAnimatedA[i] = true
                }
            }
        }
        for (i in 0 until nodeCount) {
            // local = T × (R·S). In the column-major layout, translation sits in 12..14, and
            // scaling columns 0, 1 and 2 of the rotation applies the x, y and z scale.
            if (current != null && bufAnimatedA[i]) {
                val t = bufTA[i]; val r = bufRA[i]; val s = bufSA[i]
                Matrix.setIdentityM(tmpMatA, 0)
                tmpMatA[12] = t[0]; tmpMatA[13] = t[1]; tmpMatA[14] = t[2]
                quaternionToMatrixInto(r[0], r[1], r[2], r[3], tmpMatB)
                tmpMatB[0] *= s[0]; tmpMatB[1] *= s[0]; tmpMatB[2] *= s[0]
                tmpMatB[4] *= s[1]; tmpMatB[5] *= s[1]; tmpMatB[6] *= s[1]
                tmpMatB[8] *= s[2]; tmpMatB[9] *= s[2]; tmpMatB[10] *= s[2]
                Matrix.multiplyMM(bufLocal[i], 0, tmpMatA, 0, tmpMatB, 0)
            } else {
                // Nodes untouched by the clip use the scene's precomputed rest matrix.
                System.arraycopy(scene.nodes[i].defaultLocalMatrix, 0, bufLocal[i], 0, 16)
            }
        }

        // Cleared every frame so the walks below visit each node exactly once.
        Arrays.fill(bufVisited, false)

        // Emote first, then ride poses, on top of the composed local matrices.
        applyEmoteToLocals()
        applyRideToLocals()
        // The emote uses tmpMatC as scratch, so the identity parent is set only after it.
        Matrix.setIdentityM(tmpMatC, 0)

        // Roots go first with an identity parent. The second pass then reaches any node not
        // hanging under a root, also with an identity parent.
        for (i in 0 until nodeCount) {
            if (scene.nodes[i].parentIndex == -1 && !bufVisited[i]) {
                walkGlobalTransforms(i, tmpMatC)
            }
        }
        for (i in 0 until nodeCount) {
            if (!bufVisited[i]) walkGlobalTransforms(i, tmpMatC)
        }
    }

    /**
     * Pose the vehicle wheels and crank plus the rider's legs and arms for the current vehicle.
     * Does nothing when there is no vehicle.
     */
    private fun applyRideToLocals() {
        // With no vehicle, the rider keeps the clip pose and no ride rotations are added.
        val veh = vehicle ?: return
        val wheelAngle = wheelAngleDeg
        // Both wheels share one accumulated angle.
        if (frontWheelIndex >= 0) rotateLocalX(frontWheelIndex, wheelAngle)
        if (rearWheelIndex >= 0) rotateLocalX(rearWheelIndex, wheelAngle)
        // Legs are posed only when the crank node exists, because their angle follows the crank
        // phase plus the vehicle's leg bias, with a flag selecting left or right.
        if (crankIndex >= 0) {
            rotateLocalX(crankIndex, crankAngleDeg)
            if (leftLegIndex >= 0) {
                rotateLocalX(leftLegIndex,
                    RideKinematics.legDeg(veh.legBiasDeg.toDouble(), crankAngleDeg.toDouble(), true).toFloat())
            }
            if (rightLegIndex >= 0) {
                rotateLocalX(rightLegIndex,
                    RideKinematics.legDeg(veh.legBiasDeg.toDouble(), crankAngleDeg.toDouble(), false).toFloat())
            }
        }
        // Arms get a fixed pitch bias and do not follow the crank.
        if (veh.armBiasDeg != 0f) {
            if (leftArmIndex >= 0) rotateLocalX(leftArmIndex, veh.armBiasDeg)
            if (rightArmIndex >= 0) rotateLocalX(rightArmIndex, veh.armBiasDeg)
        }
    }

    /** Pre-multiply a pitch onto the node's local matrix, keeping its translation. */
    private fun rotateLocalX(nodeIndex: Int, deg: Float) {
        // Out-of-range nodes and zero angles leave the matrix untouched.
        if (nodeIndex !in 0 until nodeCount || deg == 0f) return
        val m = bufLocal[nodeIndex]
        val tx = m[12]; val ty = m[13]; val tz = m[14]
        Matrix.setIdentityM(tmpMatA, 0)
        Matrix.rotateM(tmpMatA, 0, deg, 1f, 0f, 0f)
        // Pre-multiplying rotates the node's axes and its offset. The saved translation is written
        // back so the node stays where it was.
        Matrix.multiplyMM(tmpMatB, 0, tmpMatA, 0, m, 0)
        tmpMatB[12] = tx; tmpMatB[13] = ty; tmpMatB[14] = tz
        System.arraycopy(tmpMatB, 0, m, 0, 16)
    }

    /**
     * Layer the current emote frame onto the freshly composed local node matrices: lift/pitch on the
     * animation root and pitch/yaw on the head.
     */
    private fun applyEmoteToLocals() {
        // Does nothing without an emote. Only non-zero offsets are applied.
        val e = emote ?: return

        if (animRootIndex >= 0 && (e.rootLiftY != 0f || e.rootPitchDeg != 0f)) {
            Matrix.setIdentityM(tmpMatA, 0)
            // Lift then pitch, pre-multiplied, so both act in the parent's space and move the
            // whole subtree under the root.
            Matrix.translateM(tmpMatA, 0, 0f, e.rootLiftY, 0f)
            Matrix.rotateM(tmpMatA, 0, e.rootPitchDeg, 1f, 0f, 0f)
            Matrix.multiplyMM(tmpMatC, 0, tmpMatA, 0, bufLocal[animRootIndex], 0)
            System.arraycopy(tmpMatC, 0, bufLocal[animRootIndex], 0, 16)
        }

        if (headIndex >= 0 && (e.headPitchDeg != 0f || e.headYawDeg != 0f)) {
            Matrix.setIdentityM(tmpMatA, 0)
            Matrix.rotateM(tmpMatA, 0, e.headPitchDeg, 1f, 0f, 0f)
            Matrix.rotateM(tmpMatA, 0, e.headYawDeg, 0f, 1f, 0f)
            // Post-multiplied, so pitch and then yaw act in the head's own space and leave its
            // position unchanged.
            Matrix.multiplyMM(tmpMatC, 0, bufLocal[headIndex], 0, tmpMatA, 0)
            System.arraycopy(tmpMatC, 0, bufLocal[headIndex], 0, 16)
        }
    }

    /**
     * Recursion depth equals the tree depth. The visited flag stops a node reached twice, or
     * through a cycle, from being processed again.
     */
    private fun walkGlobalTransforms(nodeIdx: Int, parentGlobal: FloatArray) {
        if (nodeIdx !in 0 until nodeCount || bufVisited[nodeIdx]) return
        bufVisited[nodeIdx] = true
        Matrix.multiplyMM(bufGlobal[nodeIdx], 0, parentGlobal, 0, bufLocal[nodeIdx], 0)
        for (child in scene.nodes[nodeIdx].children) {
            walkGlobalTransforms(child, bufGlobal[nodeIdx])
        }
    }

    /**
     * Normalizes first. An all-zero quaternion divides by 1 and produces the identity. The output
     * uses the column-major layout of android.opengl.Matrix.
     */
    private fun quaternionToMatrixInto(qx: Float, qy: Float, qz: Float, qw: Float, result: FloatArray) {
        val length = kotlin.math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw)
        val norm = if (length > 0f) length else 1f
        val nx = qx / norm
        val ny = qy / norm
        val nz = qz / norm
        val nw = qw / norm

        val xx = nx * nx; val yy = ny * ny; val zz = nz * nz
        val xy = nx * ny; val xz = nx * nz; val yz = ny * nz
        val xw = nx * nw; val yw = ny * nw; val zw = nw * nz

        result[0] = 1f - 2f * (yy + zz); result[1] = 2f * (xy + zw);       result[2] = 2f * (xz - yw);       result[3] = 0f
        result[4] = 2f * (xy - zw);       result[5] = 1f - 2f * (xx + zz); result[6] = 2f * (yz + xw);       result[7] = 0f
        result[8] = 2f * (xz + yw);       result[9] = 2f * (yz - xw);      result[10] = 1f - 2f * (xx + yy);  result[11] = 0f
        result[12] = 0f;                  result[13] = 0f;                 result[14] = 0f;                   result[15] = 1f
    }

    private companion object {
        /**
         * Crossfade length in seconds.
         */
        const val FADE_DURATION = 0.28f
    }
}
