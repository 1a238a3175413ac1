package app.valrodex.ar.ui

/**
 * Policy for the Audio/Vibration collapsed pill: which glyph the collapsed
 * tile shows for the current master switches, and the Polish
 * `contentDescription`s TalkBack reads.
 */
internal object AlertPillState {

    /**
     * Collapsed-tile glyph. Precedence is sound, then vibration, then
     * silenced.
     */
    fun collapsedGlyph(soundOn: Boolean, vibrationOn: Boolean): AlertsGlyph = when {
        // Sound is tested first, so with both switches on the tile shows Sound; swapping these
        // branches would let Vibration win.
        soundOn -> AlertsGlyph.Sound
        vibrationOn -> AlertsGlyph.Vibration
        else -> AlertsGlyph.Silenced
    }

    /**
     * The pill's state phrase. Each mixed state names both channels
     * explicitly.
     */
    fun stateLabelPl(soundOn: Boolean, vibrationOn: Boolean): String = when {
        // The both-on case must come before the single checks, or it would fall into the
        // sound-only label.
        soundOn && vibrationOn -> "oba włączone"
        soundOn -> "dźwięk włączony, wibracja wyłączona"
        // Reached only with sound off, so this phrase always describes the vibration-only state.
        vibrationOn -> "wibracja włączona, dźwięk wyciszony"
        else -> "oba wyłączone"
    }

    /** Collapsed-pill announcement: current aggregate state, then the expand intent. */
    fun collapsedDescription(soundOn: Boolean, vibrationOn: Boolean): String =
        "Dźwięk i wibracja wykrywacza: ${stateLabelPl(soundOn, vibrationOn)}, dotknij, aby rozwinąć"

    /** Expanded pill announcement: the collapse action. */
    fun expandedDescription(): String = "Zwiń ustawienia dźwięku i wibracji wykrywacza"

    /** Vibration switch: the action a tap performs. */
    fun vibrationDescription(vibrationOn: Boolean): String =
        if (vibrationOn) "Wyłącz wibrację wykrywacza" else "Włącz wibrację wykrywacza"

    /** Sound switch: the action a tap performs. */
    fun soundDescription(soundOn: Boolean): String =
        if (soundOn) "Wycisz wykrywacz" else "Włącz dźwięk wykrywacza"
}
