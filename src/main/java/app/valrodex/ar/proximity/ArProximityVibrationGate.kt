package app.valrodex.ar.proximity

/** Bramki sygnałów zbliżeniowych. */
object ArProximityVibrationGate {
    /** Sygnały działają tylko przy włączonym przełączniku, obecnym wibratorze i nadanych uprawnieniach. */
    fun signalsEnabled(switchOn: Boolean, hasVibrator: Boolean, permissionsOk: Boolean): Boolean =
        switchOn && hasVibrator && permissionsOk

    /** Stan kafelka: przełącznik i wibrator, bez uprawnień. */
    fun tileOn(switchOn: Boolean, hasVibrator: Boolean): Boolean = switchOn && hasVibrator
}
