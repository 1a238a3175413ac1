package app.valrodex.core.integrity

/** Device state read beside each fix; the defaults are "nothing known". */
data class DeviceSignals(
    val developerOptionsEnabled: Boolean = false,
    val adbEnabled: Boolean = false,
    val stepCounterAvailable: Boolean = false,
    val stepPermissionGranted: Boolean = false,
    val stepCounterTotal: Long? = null,
    val gnssSatellites: Int? = null,
)
