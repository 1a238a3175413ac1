package app.valrodex.app.ui.arcam

/**
 * HUD durumu: kamera durumu, seçilen hedef, rota yönü ve bu yönün eski olup olmadığı.
 */
data class ArCamHudState(
    val status: ArCamStatus,
    val target: ArCamNearest?,
    val courseDeg: Double?,
    val courseStale: Boolean,
    val courseLabel: String,
) {
    /**
     * False when there is no target, not only when it is ahead.
     */
    val behind: Boolean get() = target?.behind == true
}
