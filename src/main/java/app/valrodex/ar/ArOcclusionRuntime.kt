package app.valrodex.ar

/**
 * Per-fragment occlusion working state: the geometry, hysteresis and slot
 * bookkeeping plus the scratch arrays and timestamps used by the occlusion test.
 */
internal class ArOcclusionRuntime {
    /**
     * The default slot counts of ArOcclusionSlots and ArOcclusionHysteresis are both 12, so a slot
     * index from one addresses the other.
     */
    val geometry = ArOcclusionGeometry()
    val hysteresis = ArOcclusionHysteresis()
    val slots = ArOcclusionSlots()
    val cameraPosition = FloatArray(3)
    val targetPosition = FloatArray(3)
    /**
     * Sized to the 16 entries addMesh requires of a pose matrix.
     */
    val poseMatrix = FloatArray(16)
    val visibleById = HashMap<String, Boolean>()
    var lastTestMs: Long = Long.MIN_VALUE
    var lastGeometryMs = -1L

    /**
     * Rebuild request (true = stale, rebuild on the next eligible frame). Starts
     * true so the first rebuild is not skipped.
     */
    var geometryDirty = true
    var hidden = 0
    var tested = 0
    var modeEnabled = false
}
