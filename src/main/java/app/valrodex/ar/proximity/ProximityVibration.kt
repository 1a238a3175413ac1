package app.valrodex.ar.proximity

/**
 * Lets vibration be supplied separately from the Android Vibrator. SystemVibration is one
 * implementation.
 */
interface ProximityVibration {
    /** Czy urządzenie ma wibrator. */
    val available: Boolean

    /** Jeden impuls wibracji trwający [durationMs]. */
    fun vibrate(durationMs: Long)
}
