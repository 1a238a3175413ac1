package app.valrodex.app.ui.map

import app.valrodex.core.location.resumeFixIsStale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Smooths raw location fixes into a rendered puck position and heading.
 *
 * Fixes are projected onto a local east/north plane in metres. Between fixes the rendered
 * position is eased toward the latest fix extrapolated along an estimated velocity, with the
 * advance per frame capped. Large jumps, jumps after a long silence and implausibly fast
 * fix-to-fix movement snap the puck instead of gliding it. Walking vs. idle uses hysteresis on
 * the smoothed speed.
 */
class PuckMotion {
    private var originLng = 0.0
    private var originLat = 0.0
    private var mPerDegLng = 111_320.0

    private var haveOrigin = false
    private var prevFixE = 0.0
    private var prevFixN = 0.0
    private var fixE = 0.0
    private var fixN = 0.0
    private var fixTimeMs = 0L
    private var posE = 0.0
    private var posN = 0.0
    private var velE = 0.0
    private var velN = 0.0

    private var haveVel = false
    private var hasCourse = false
    private var reportedEver = false
    private var speed = 0.0
    private var targetHeading = 0.0
    private var walking = false
    private var stopSinceMs = 0L
    private var lastTickMs = 0L

    /** Set when the app returns to the foreground so the next fresh fix snaps the puck. */
    private var resumeSnapPending = false

    private var lng = 0.0
    private var lat = 0.0
    private var heading = 0f
    private var lastEmitted: PuckState? = null
    private class Sample(val tMs: Long, val e: Double, val n: Double)
    private val samples = ArrayDeque<Sample>()

    /**
     * [onFix] timestamps may be on a different clock than the frame clock used by [tick]. On the
     * first large skew a one-time offset is learned and applied to all later fix times.
     */
    private var clockOffsetMs = 0L
    private fun toFrameClock(timeMs: Long): Long {
        // The offset is learned once: only after a tick has set the frame clock, and only while no
        // offset is held. Example: a fix stamped 500,000 with the last tick at 10,000 sets the
        // offset to -490,000, and later fixes are shifted by that amount.
        if (lastTickMs != 0L && clockOffsetMs == 0L && abs(timeMs - lastTickMs) > CLOCK_MISMATCH_MS) {
            clockOffsetMs = lastTickMs - timeMs
        }
        return timeMs + clockOffsetMs
    }

    /** Mark that the app just returned from background. */
    @Synchronized
    fun onAppResumed() {
        resumeSnapPending = true
    }

    /**
     * Feed a location fix. [timeMs] is the stated fix time; [ageMs], when known, is used to reject
     * a stale fix while a resume snap is pending.
     */
    @Synchronized
    fun onFix(
        lng: Double,
        lat: Double,
        speedMps: Double?,
        courseDeg: Double?,
        timeMs: Long,
        ageMs: Long? = null,
    ) {
        val t = toFrameClock(timeMs)
        if (resumeSnapPending) {
            // A stale fix is ignored and the snap stays pending; a fresh one snaps straight to
            // the reported position.
            if (resumeFixIsStale(ageMs)) return
            resumeSnapPending = false
            if (!haveOrigin) {
                seedOrigin(lng, lat, t)
                return
            }
            prevFixE = fixE
            prevFixN = fixN
            fixE = toE(lng)
            fixN = toN(lat)
            fixTimeMs = t
            snapTo(fixE, fixN, t)
            return
        }
        if (!haveOrigin) {
            seedOrigin(lng, lat, t)
            return
        }
        val dt = (t - fixTimeMs).coerceAtLeast(0).toDouble() / 1000.0
        prevFixE = fixE
        prevFixN = fixN
        val mE = toE(lng)
        val mN = toN(lat)
        fixE = mE
        fixN = mN
        fixTimeMs = t

        val jump = hypot(mE - posE, mN - posN)
        // A jump of 150 m or more always snaps. After at least 20 s without a fix, 25 m is enough.
        if (jump >= SNAP_DISTANCE_M || (dt >= SNAP_AFTER_SILENCE_S && jump >= SNAP_MIN_JUMP_M)) {
            snapTo(mE, mN, t)
            return
        }

        // Keep at least two samples; drop older ones that fall outside the window.
        samples.addLast(Sample(t, mE, mN))
        // At least two samples are always kept, so the window keeps a baseline even across gaps
        // longer than 6 s.
        while (samples.size > 2 && t - samples.first().tMs > WINDOW_MS) samples.removeFirst()

        // Reported speed, if the provider gave a valid one.
        var measuredSpeed = speedMps?.takeIf { it >= 0.0 }
        if (measuredSpeed != null) reportedEver = true

        // Fix-to-fix movement faster than a teleport, not backed by a reported speed that high, snaps.
        val fixDisp = hypot(mE - prevFixE, mN - prevFixN)
        // Fixes less than 0.25 s apart give no fix speed, so near-simultaneous fixes can't fake a
        // teleport. Example: 30 m in 1 s is 30 m/s, which snaps unless the provider reports at
        // least 25 m/s.
        val fixSpeed = if (dt >= MIN_FIX_DT_S) fixDisp / dt else 0.0
        if (fixSpeed > TELEPORT_MPS && (measuredSpeed == null || measuredSpeed < TELEPORT_MPS)) {
            snapTo(fixE, fixN, t)
            return
        }

        var courseForMotion: Double? = null
        // ── Speed ──
        if (measuredSpeed != null) {
            speed = when {
                // At or below the stop threshold the raw value replaces the average, so a stop
                // registers at once. Example of the average: speed 1.0 and measured 2.0 give
                // 1.0*0.55 + 2.0*0.45 = 1.45.
                measuredSpeed <= WALK_STOP_MPS -> measuredSpeed // hard stop: snap to ~0
                speed <= 0.0 -> measuredSpeed
                else -> speed * (1 - SPEED_EMA) + measuredSpeed * SPEED_EMA
            }
            // ── Course ──
            courseForMotion = when {
                // A negative course is treated as unreported.
                courseDeg != null && courseDeg >= 0.0 && measuredSpeed >= COURSE_MIN_MPS -> courseDeg
                speed >= COURSE_MIN_MPS -> courseFromWindow(2.0) // moving but course unreported
                else -> null
            }
        } else if (!reportedEver) {
            // ── Pre-GPS fallback ──
            // No provider has ever reported a speed: derive speed and course from the net
            // displacement across the sample window, once it is large enough.
            val oldest = samples.first()
            // This is clamped to 1 ms to avoid dividing by zero.
            val dtWindow = (t - oldest.tMs).coerceAtLeast(1L).toDouble() / 1000.0
            val net = hypot(mE - oldest.e, mN - oldest.n)
            val netSpeed = net / dtWindow
            if (net >= FALLBACK_MIN_NET_M) {
                speed = if (speed <= 0.0) netSpeed else speed * (1 - SPEED_EMA) + netSpeed * SPEED_EMA
                courseForMotion = bearingOf(mE - oldest.e, mN - oldest.n)
            } else {
                // Below 8 m of net displacement, speed shrinks by 0.55 on each fix.
                speed *= 0.55
            }
        }

        // ── Velocity ──
        if (courseForMotion != null) {
            targetHeading = courseForMotion
            hasCourse = true
            val mag = speed
            val vE = sin(Math.toRadians(courseForMotion)) * mag
            val vN = cos(Math.toRadians(courseForMotion)) * mag
            // The first course sets velocity directly, and later ones are averaged in.
            if (haveVel) {
                velE = velE * (1 - COURSE_EMA) + vE * COURSE_EMA
                velN = velN * (1 - COURSE_EMA) + vN * COURSE_EMA
            } else {
                velE = vE
                velN = vN
                haveVel = true
            }
        }
    }

    /**
     * Advance the position one frame and return the smoothed state to render, or null if nothing
     * changed enough to redraw.
     */
    @Synchronized
    fun tick(nowMs: Long): PuckState? {
        if (!haveOrigin) return null
        val dt = (nowMs - lastTickMs).coerceAtLeast(0).toDouble() / 1000.0
        lastTickMs = nowMs
        if (dt <= 0.0) return null
        // The clamped step applies to motion. The staleness check still uses the real time since
        // the fix.
        val ddt = dt.coerceAtMost(0.1) // clamp after a frame stall

        // 1. Once fixes go stale, decay the velocity until it dies out.
        val sinceFixS = (nowMs - fixTimeMs).coerceAtLeast(0).toDouble() / 1000.0
        if (sinceFixS > STALE_FIX_S && haveVel) {
            // The decay is per frame. A 0.1 s frame keeps exp(-0.08) ≈ 92%.
            val decay = exp(-STALE_DECAY * ddt)
            velE *= decay
            velN *= decay
            speed *= decay
            if (hypot(velE, velN) < 0.05) haveVel = false
        }

        // 2. Ease toward the latest fix extrapolated along the velocity (over a capped horizon),
        //    limiting how far the position may advance in one frame.
        val td = sinceFixS.coerceAtMost(PREDICT_MAX_S)
        // The fix is extrapolated along the velocity for at most 2.5 s. Example: 1.5 m/s east with
        // 2 s since the fix puts the target 3 m east of it.
        val tgtE = fixE + velE * td
        val tgtN = fixN + velN * td
        val dCe = tgtE - posE
        val dCn = tgtN - posN
        val cd = hypot(dCe, dCn)
        if (cd > 1e-4) {
            // At 60 fps (ddt ≈ 0.0167 s) the position closes about 7% of the gap per frame, but
            // never more than 6 m/s * ddt ≈ 0.1 m.
            val step = (1 - exp(-CATCHUP * ddt)) * cd
            val maxStep = MAX_SMOOTH_SPEED * ddt
            val frac = (if (step > maxStep) maxStep else step) / cd
            posE += dCe * frac
            posN += dCn * frac
        }

        // 3. Walk/idle from the rendered speed, with hysteresis so it can't oscillate.
        if (speed >= WALK_START_MPS) {
            walking = true
            stopSinceMs = 0L
        } else if (speed >= WALK_STOP_MPS) {
            stopSinceMs = 0L
        } else if (walking) {
            if (stopSinceMs == 0L) stopSinceMs = nowMs
            if (nowMs - stopSinceMs >= WALK_HOLD_MS) walking = false
        }

        // 4. Ease heading toward the course.
        if (hasCourse) heading = easeAngle(heading, targetHeading, HEADING_K * ddt)

        lng = toLng(posE)
        lat = toLat(posN)
        return emit(false)
    }

    /**
     * The next fix reseeds the origin. clockOffsetMs and resumeSnapPending are kept.
     */
    @Synchronized
    fun reset() {
        haveOrigin = false
        haveVel = false
        velE = 0.0
        velN = 0.0
        hasCourse = false
        reportedEver = false
        speed = 0.0
        walking = false
        stopSinceMs = 0L
        samples.clear()
        lastEmitted = null
    }

    private fun seedOrigin(lng: Double, lat: Double, tMs: Long) {
        haveOrigin = true
        originLng = lng
        originLat = lat
        // The cosine is clamped to 0.15 so metres per degree of longitude stays above zero near
        // the poles.
        mPerDegLng = METERS_PER_DEG_LAT * cos(Math.toRadians(lat)).coerceAtLeast(0.15)
        this.lng = lng
        this.lat = lat
        prevFixE = 0.0
        prevFixN = 0.0
        fixE = 0.0
        fixN = 0.0
        posE = 0.0
        posN = 0.0
        fixTimeMs = tMs
        samples.clear()
        samples.addLast(Sample(tMs, 0.0, 0.0))
        lastEmitted = null
    }

    private fun snapTo(e: Double, n: Double, tMs: Long) {
        posE = e
        posN = n
        haveVel = false
        velE = 0.0
        velN = 0.0
        speed = 0.0
        walking = false
        stopSinceMs = tMs
        samples.clear()
        samples.addLast(Sample(tMs, e, n))
        this.lng = toLng(posE)
        this.lat = toLat(posN)
        // Clearing lastEmitted makes the next tick emit regardless of the thresholds.
        lastEmitted = null
    }

    /**
     * Course from the net displacement across the whole sample window rather than just the last
     * interval. Null until the window holds two samples and covers [minNet] of net displacement.
     */
    private fun courseFromWindow(minNet: Double): Double? {
        if (samples.size < 2) return null
        val oldest = samples.first()
        val dE = fixE - oldest.e
        val dN = fixN - oldest.n
        if (hypot(dE, dN) < minNet) return null
        return bearingOf(dE, dN)
    }

    private fun toE(lng: Double) = (lng - originLng) * mPerDegLng
    private fun toN(lat: Double) = (lat - originLat) * METERS_PER_DEG_LAT
    private fun toLng(e: Double) = originLng + e / mPerDegLng
    private fun toLat(n: Double) = originLat + n / METERS_PER_DEG_LAT

    /**
     * The bearing is clockwise from north: north gives 0, east gives 90.
     */
    private fun bearingOf(de: Double, dn: Double): Double =
        (Math.toDegrees(atan2(de, dn)) + 360.0) % 360.0

    private fun easeAngle(from: Float, to: Double, k: Double): Float {
        // This wraps delta into [-180, 180) so heading turns the short way. Example: from 350
        // toward 10 gives +20, not -340.
        var delta = ((to - from.toDouble()) % 360.0 + 540.0) % 360.0 - 180.0
        val kk = k.coerceIn(0.0, 1.0)
        return (((from + delta * kk) % 360.0 + 360.0) % 360.0).toFloat()
    }

    private fun emit(force: Boolean): PuckState? {
        val s = PuckState(lng, lat, heading, walking, speed)
        val last = lastEmitted
        if (!force && last != null) {
            val moved = hypot((s.lng - last.lng) * mPerDegLng, (s.lat - last.lat) * METERS_PER_DEG_LAT)
            val dh = abs(((s.headingDeg - last.headingDeg + 540f) % 360f) - 180f)
            // A frame is dropped when it moved under 1 cm, turned under 0.3° and walking is
            // unchanged. A speed change alone never emits.
            if (moved < EMIT_POS_M && dh < EMIT_HEAD_DEG && s.walking == last.walking) return null
        }
        lastEmitted = s
        return s
    }

    private companion object {
        const val METERS_PER_DEG_LAT = 111_320.0

        /** Minimum fix interval for deriving a fix-to-fix speed. */
        const val MIN_FIX_DT_S = 0.25

        /** Maximum speed, in m/s, at which the rendered position may advance toward its target. */
        const val MAX_SMOOTH_SPEED = 6.0

        /** Time span of the sample window used for course and fallback speed. */
        const val WINDOW_MS = 6_000L
        const val SPEED_EMA = 0.45
        const val COURSE_EMA = 0.5
        const val HEADING_K = 4.0

        /** Seconds without a fix before the velocity starts decaying. */
        const val STALE_FIX_S = 2.5

        /** Exponential catch-up rate toward the extrapolated fix position. */
        const val CATCHUP = 4.5

        /** Net displacement, in metres, needed before fallback motion is derived. */
        const val FALLBACK_MIN_NET_M = 8.0
        const val WALK_START_MPS = 0.7
        const val WALK_STOP_MPS = 0.35
        const val WALK_HOLD_MS = 600L
        const val COURSE_MIN_MPS = 0.5

        /** Cap on how far past the last fix the position is extrapolated, in seconds. */
        const val PREDICT_MAX_S = 2.5

        /** Velocity decay rate once fixes go stale. */
        const val STALE_DECAY = 0.8
        const val EMIT_POS_M = 0.01
        const val EMIT_HEAD_DEG = 0.3f
        const val SNAP_DISTANCE_M = 150.0
        const val SNAP_AFTER_SILENCE_S = 20.0
        const val SNAP_MIN_JUMP_M = 25.0
        const val TELEPORT_MPS = 25.0
        const val CLOCK_MISMATCH_MS = 60_000L
    }
}
