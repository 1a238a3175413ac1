package app.valrodex.app.ui.coop

/** One tracked member's latest reported fix. */
data class CoopPeerPosition(
    val userId: String,
    val label: String,
    val lat: Double,
    val lng: Double,
    val heading: Double? = null,
    val ageSeconds: Long? = null,
)
