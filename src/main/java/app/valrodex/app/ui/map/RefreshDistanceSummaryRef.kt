package app.valrodex.app.ui.map

import app.valrodex.core.location.track.DistanceSummaryDto

// Bound reference to the view model's suspending refreshDistanceSummary.
private fun refreshDistanceSummaryRef(
    receiver: MapHomeViewModel,
): suspend () -> DistanceSummaryDto? = receiver::refreshDistanceSummary
