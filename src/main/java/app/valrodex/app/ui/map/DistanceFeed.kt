package app.valrodex.app.ui.map

import app.valrodex.core.location.track.ActivityState
import app.valrodex.core.location.track.StepSample

/** Приёмник сигналов активности и шагов для счётчика расстояния. */
interface DistanceFeed {
    /**
     * Receives activity state together with its confidence value.
     */
    fun onDistanceActivity(state: ActivityState, confidence: Int)

    fun onDistanceStep(sample: StepSample)
}
