package app.valrodex.puck3d

/**
 * The Puck emote pack in code: clip ids, the trigger table, emote lengths and
 * the parameters the director uses to compute each clip's pose every frame.
 *
 *  • emote-jump     root lift +Y, 0.55 peak, two hops
 *  • emote-nod-yes  head pitch ±15°, 3 nods
 *  • emote-nod-no   head yaw ±22°, 4 shakes
 *  • idle / walk    the resting base clips; idle-sleep for auto-sleep
 *
 * Auto-sleep: no activity for [IDLE_SLEEP_MS] sinks the mascot into
 * idle-sleep (root lowered and pitched over, with a slow breath). Any activity
 * wakes it via [PuckEmoteDirector.wake].
 */
object PuckEmote {

    // Clip ids.
    const val IDLE  = "idle"
    const val WALK  = "walk"
    const val IDLE_SLEEP = "idle-sleep"
    /**
     * Only these six ids pass PuckEmoteDirector.emote. Idle and walk pushed as emotes end on the
     * next frame because they have no DURATION_MS entry.
     */
    const val JUMP  = "emote-jump"
    const val NOD_YES  = "emote-nod-yes"
    const val NOD_NO   = "emote-nod-no"

    // Auto-sleep.
    const val IDLE_SLEEP_MS = 60_000L
    const val BREATH_AMP_DEG = 1.4f
    const val BREATH_PERIOD_MS = 2_600f
    const val SLEEP_ROT_DEG = 88f
    const val SLEEP_DROP = -0.06f
    /**
     * The fall eases in over this window, and the breath amplitude is scaled by it, so breathing
     * fades in too.
     */
    const val SLEEP_FALL_MS = 900f

    /** Walker speed (m/s) from which motion counts as walking and activity. */
    const val WAKE_SPEED_MPS = 0.35

    // Jump: each hop lifts the root along sin(πp), twice per clip.
    const val JUMP_HOPS = 2
    /**
     * Keep JUMP_HOPS × JUMP_SPAN_MS equal to DURATION_MS[JUMP]: 2 × 380 = 760 ms.
     */
    const val JUMP_SPAN_MS = 380f
    const val JUMP_HEIGHT = 0.55f
    // Nods: a sine oscillation scaled by a half-sine envelope.
    const val NOD_YES_AMP_DEG = 15f
    const val NOD_NO_AMP_DEG = 22f

    /**
     * Trigger name → emote id. Anything not in this table is ignored (see
     * [PuckEmoteDirector.trigger]); `puzzle` depends on the answer, so the
     * director special-cases it.
     */
    val TRIGGERS: Map<String, String> = mapOf(
        "route-start"    to JUMP,
        "route-finish"   to JUMP,
        "stop-reached"   to JUMP,
        "puzzle-correct" to NOD_YES,
        "puzzle-wrong"   to NOD_NO,
    )

    /** Emotes auto-finish back to the ambient base after this window. */
    val DURATION_MS: Map<String, Long> = mapOf(
        JUMP    to 760L,    // two 380 ms hops
        NOD_YES to 950L,
        NOD_NO  to 1150L,
    )
}
