package app.valrodex.app.ui.map.npc

import app.valrodex.core.geo.LatLng
import app.valrodex.puck3d.PuckScale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** Cap on the per-frame clock delta, seconds. */
const val NPC_MAX_FRAME_STEP_SECONDS: Double = 0.25

/** Phase distance, metres, beyond which a position snaps instead of gliding. */
const val NPC_PHASE_SNAP_M: Double = 25.0

/** Catch-up budget, in seconds. */
const val NPC_CATCH_UP_SECONDS: Double = 2.5

/** Largest fraction of the excess clawed back while catching up. */
const val NPC_CATCH_UP_MAX_FRACTION: Double = 0.6

/** Tap target radius around an NPC anchor, px. */
const val NPC_TAP_RADIUS_PX: Double = 30.0

/** Tap target top reach above the anchor, px. */
const val NPC_TAP_MAX_HEIGHT_PX: Double = 96.0

/**
 * Forward azimuth from [a] to [b] on the sphere, degrees clockwise from north,
 * in [0, 360).
 */
fun npcBearingDeg(a: LatLng, b: LatLng): Double {
    val φ1 = Math.toRadians(a.lat)
    val φ2 = Math.toRadians(b.lat)
    val λ12 = Math.toRadians(b.lng - a.lng)
    val y = sin(λ12) * cos(φ2)
    val x = cos(φ1) * sin(φ2) - sin(φ1) * cos(φ2) * cos(λ12)
    // atan2 yields −180..180 degrees; adding 360 before % maps it into [0, 360), e.g. −90 becomes
    // 270.
    return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
}

/**
 * Pitch-corrected on-screen model height, px: the model's pixel height at
 * [zoom] and [lat], scaled by the cosine of the pitch (clamped to 0–89°) and
 * kept within 30–96 px.
 */
fun npcModelHeightPx(zoom: Double, lat: Double, pitchDeg: Double = 0.0): Double {
    val pitch = pitchDeg.coerceIn(0.0, 89.0)
    val cosPitch = cos(Math.toRadians(pitch))
    val estimated = PuckScale.pixelHeight(zoom, lat) * cosPitch
    return estimated.coerceIn(30.0, 96.0)
}

/**
 * Which candidate a tap at ([tapX], [tapY]) hits: the candidate whose box
 * around its projected anchor contains the tap, nearest to the box's
 * mid-height wins. Candidates that don't project are skipped.
 */
fun npcTapHitAt(
    candidates: List<NpcTapCandidate>,
    tapX: Double,
    tapY: Double,
    projector: NpcProjector,
): NpcTapCandidate? {
    var best: NpcTapCandidate? = null
    var bestDistance = Double.MAX_VALUE
    for (candidate in candidates) {
        val point = projector.project(candidate.lat, candidate.lng) ?: continue
        val dx = point[0] - tapX
        val dy = point[1] - tapY
        if (abs(dx) > candidate.radiusPx) continue
        if (dy < -candidate.radiusPx || dy > candidate.heightPx) continue
        // Ranked by distance to the box's mid-height rather than to the anchor, so overlapping
        // NPCs resolve to the body nearest the tap; strict < keeps the earlier candidate on ties.
        val distance = hypot(dx, dy - candidate.heightPx * 0.5)
        if (distance < bestDistance) { bestDistance = distance; best = candidate }
    }
    return best
}

/** Shortest signed distance from [from] to [to] on a closed loop of
 *  [meters], in (−L/2, +L/2]; 0 for loops without a positive length. */
fun npcLoopDelta(to: Double, from: Double, meters: Double): Double {
    // Written as a negated comparison so a NaN length also returns 0; `meters <= 0.0` would let
    // NaN through.
    if (!(meters > 0.0)) return 0.0
    // Kotlin's % keeps the dividend's sign, so d lies in (−L, L) before folding. On L = 100 with
    // to = 5 and from = 95, −90 becomes +10.
    var d = (to - from) % meters
    if (d > meters / 2.0) d -= meters
    if (d <= -meters / 2.0) d += meters
    return d
}

/** Wrap [offsetMeters] onto the loop: 0 for loops without a positive length,
 *  else [0, L). */
fun npcWrapPhase(offsetMeters: Double, meters: Double): Double {
    if (!(meters > 0.0)) return 0.0
    // A negative remainder is shifted up by one loop: −30 on L = 100 gives 70.
    var p = offsetMeters % meters
    if (p < 0.0) p += meters
    return p
}
