package app.valrodex.puck3d

import app.valrodex.puck3d.PuckEmote.BREATH_AMP_DEG
import app.valrodex.puck3d.PuckEmote.BREATH_PERIOD_MS
import app.valrodex.puck3d.PuckEmote.DURATION_MS
import app.valrodex.puck3d.PuckEmote.IDLE
import app.valrodex.puck3d.PuckEmote.IDLE_SLEEP
import app.valrodex.puck3d.PuckEmote.IDLE_SLEEP_MS
import app.valrodex.puck3d.PuckEmote.JUMP
import app.valrodex.puck3d.PuckEmote.JUMP_HEIGHT
import app.valrodex.puck3d.PuckEmote.JUMP_HOPS
import app.valrodex.puck3d.PuckEmote.JUMP_SPAN_MS
import app.valrodex.puck3d.PuckEmote.NOD_NO
import app.valrodex.puck3d.PuckEmote.NOD_NO_AMP_DEG
import app.valrodex.puck3d.PuckEmote.NOD_YES
import app.valrodex.puck3d.PuckEmote.NOD_YES_AMP_DEG
import app.valrodex.puck3d.PuckEmote.SLEEP_DROP
import app.valrodex.puck3d.PuckEmote.SLEEP_FALL_MS
import app.valrodex.puck3d.PuckEmote.SLEEP_ROT_DEG
import app.valrodex.puck3d.PuckEmote.WAKE_SPEED_MPS
import app.valrodex.puck3d.PuckEmote.WALK
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

/**
 * State machine for the Puck emotes. Feed it the frame clock and facts
 * (speed, triggers) and ask [frame] each frame for the clip state to render.
 *
 *  • Ambient base is idle or walking.
 *  • Auto-sleep enters idle-sleep after [idleSleepMs] with no [activity]: no
 *    movement, no emote.
 *  • Emotes play for their [PuckEmote.DURATION_MS], then fall back to the
 *    base loop.
 *  • Any [activity] stamps the idle timer and wakes instantly (sleep → base).
 */
class PuckEmoteDirector(
    /** Inactivity before falling asleep. */
    private val idleSleepMs: Long = IDLE_SLEEP_MS,
) {
    /** Ambient base: IDLE when still, WALK while moving. */
    var base: String = IDLE; private set

    /** Current clip id — what the renderer should play. */
    var clip: String = IDLE; private set

    /** True while auto-asleep. */
    var sleeping = false; private set

    private var lastActivityMs = Long.MIN_VALUE   // anchored on first use
    private var emoteId: String? = null           // non-null while an emote plays
    private var emoteStartMs = 0L
    private var asleepSinceMs = 0L

    /** Starts the idle timer at [nowMs] if it has not been started yet. */
    private fun ensureClock(nowMs: Long) {
        // Replaces the sentinel before frame() subtracts lastActivityMs from nowMs, which would
        // overflow against Long.MIN_VALUE.
        if (lastActivityMs == Long.MIN_VALUE) lastActivityMs = nowMs
    }

    /**
     * Called with the measured walker speed in m/s. Walking counts as
     * activity; below [WAKE_SPEED_MPS] the base settles to idle.
     */
    fun onMotion(speedMps: Double, nowMs: Long) {
        ensureClock(nowMs)
        // Only speed at or above the threshold stamps the idle timer.
        if (speedMps >= WAKE_SPEED_MPS) { activity(nowMs); setWalking(true, nowMs) }
        else setWalking(false, nowMs)
    }

    /** Any real activity — stamps the idle timer and wakes a sleeping Puck. */
    fun activity(nowMs: Long) { lastActivityMs = nowMs; wakeInternal(nowMs) }

    fun setWalking(on: Boolean, nowMs: Long) {
        ensureClock(nowMs)
        base = if (on) WALK else IDLE
        if (on) wakeInternal(nowMs)
        // A running emote or sleep keeps its clip, and the new base shows once it ends.
        if (emoteId == null && !sleeping) clip = base
    }

    /** Raw emote push: unknown ids are ignored and return false. */
    fun emote(id: String, nowMs: Long): Boolean {
        if (id !in setOf(IDLE, WALK, IDLE_SLEEP, JUMP, NOD_YES, NOD_NO)) return false
        lastActivityMs = nowMs
        emoteId = id; emoteStartMs = nowMs; clip = id
        // Pushing idle-sleep sleeps at once. Any other emote clears sleep here without
        // wakeInternal, so the new emote survives.
        sleeping = id == IDLE_SLEEP
        if (sleeping) asleepSinceMs = nowMs
        return true
    }

    /** Named trigger. `puzzle` picks the nod by [correct]. True when applied. */
    fun trigger(name: String, nowMs: Long, correct: Boolean = true): Boolean {
        val id = PuckEmote.TRIGGERS[name]
            ?: if (name == "puzzle") (if (correct) NOD_YES else NOD_NO) else null
            ?: return false
        return emote(id, nowMs)
    }

    /** Explicit wake; also counts as activity. */
    fun wake(nowMs: Long) = activity(nowMs)

    private fun wakeInternal(nowMs: Long) {
        if (!sleeping) return
        sleeping = false
        emoteId = null            // waking drops any running emote
        clip = base
    }

    /** The current clip state, advanced to [nowMs]. Idle → sleep after the window. */
    fun frame(nowMs: Long): PuckEmoteFrame {
        ensureClock(nowMs)
        if (sleeping) {
            // Clamped so a clock earlier than asleepSinceMs counts as the moment sleep began.
            val sinceSleep = (nowMs - asleepSinceMs).coerceAtLeast(0L)
            // Eased over SLEEP_FALL_MS. At 450 ms, fall 0.5 gives pitch −44° and lift −0.03.
            val fall = easeInOut((sinceSleep / SLEEP_FALL_MS).coerceIn(0f, 1f))
            val breath = sin(sinceSleep / BREATH_PERIOD_MS * 2.0 * PI)
                .toFloat() * BREATH_AMP_DEG * fall
            return PuckEmoteFrame(
                clip = IDLE_SLEEP,
                sleeping = true,
                rootLiftY = SLEEP_DROP * fall,
                rootPitchDeg = -SLEEP_ROT_DEG * fall + breath,
            )
        }
        emoteId?.let { id ->
            val duration = PuckEmote.DURATION_MS[id]
            // Idle or walk pushed as emotes, or any id without a duration, end at once.
            if (id == IDLE || id == WALK || duration == null) {
                emoteId = null
                clip = base
                return PuckEmoteFrame.base(base)
            }
            val elapsed = nowMs - emoteStartMs
            if (elapsed >= duration) {
                emoteId = null
                clip = base
                return PuckEmoteFrame.base(base)     // auto-return to ambient
            }
            return emoteFrame(id, elapsed.toFloat())
        }
        // Reached only with no emote playing, so sleep never cuts an emote short. emote() stamps
        // the timer at the emote's start, so sleep follows idleSleepMs after that.
        if (nowMs - lastActivityMs >= idleSleepMs) {
            sleeping = true
            asleepSinceMs = nowMs
            clip = IDLE_SLEEP
            return PuckEmoteFrame(IDLE_SLEEP, sleeping = true)
        }
        return PuckEmoteFrame.base(base)
    }

    private fun emoteFrame(id: String, elapsed: Float): PuckEmoteFrame = when (id) {
        JUMP -> {
            // Clamping just below JUMP_HOPS keeps p in [0, 1). For example, 570 ms gives phase 1.5
            // and p 0.5, so lift is 0.55, the second hop's peak.
            val phase = (elapsed / JUMP_SPAN_MS).coerceIn(0f, JUMP_HOPS - 0.0001f)
            val p = phase - floor(phase.toDouble()).toFloat()
            // Each hop lifts along sin(πp) over its span.
            PuckEmoteFrame(id, rootLiftY = JUMP_HEIGHT * sin(p * PI).toFloat())
        }
        NOD_YES -> {
            val t = (elapsed / DURATION_MS.getValue(id)).coerceIn(0f, 1f)
            // The envelope reaches about zero at t = 1/1.1 and min holds it there, so the head
            // rests for the last ~9%, from about 864 ms of 950.
            val envelope = sin(min(1.0f, 1.1f * t) * PI).toFloat()
            PuckEmoteFrame(id, headPitchDeg = sin(t * 2.0 * PI * 3.0).toFloat()
                * envelope * NOD_YES_AMP_DEG)
        }
        else -> {
            // Only NOD_NO reaches this branch, because frame passes only ids with a duration,
            // excluding idle and walk.
            val t = (elapsed / DURATION_MS.getValue(NOD_NO)).coerceIn(0f, 1f)
            val envelope = sin(min(1.0f, 1.1f * t) * PI).toFloat()
            PuckEmoteFrame(id, headYawDeg = sin(t * 2.0 * PI * 4.0).toFloat()
                * envelope * NOD_NO_AMP_DEG)
        }
    }

    private fun easeInOut(t: Float): Float = if (t < 0.5f) 2f * t * t
        else 1f - ((-2f * t + 2f) * (-2f * t + 2f)) / 2f
}
