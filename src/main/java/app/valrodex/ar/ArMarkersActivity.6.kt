package app.valrodex.ar

import app.valrodex.ar.ui.ArVpsState
import com.google.ar.core.VpsAvailability

// Anything ARCore reports besides available/unavailable is shown as an error.
private fun arVpsStateOf(availability: VpsAvailability): ArVpsState = when (availability) {
    VpsAvailability.AVAILABLE -> ArVpsState.AVAILABLE
    VpsAvailability.UNAVAILABLE -> ArVpsState.UNAVAILABLE
    else -> ArVpsState.ERROR
}

/**
 * No else branch, so a new ArVpsState value won't compile until it gets a line here.
 */
private fun vpsDebugLine(state: ArVpsState, detail: String?): String = when (state) {
    ArVpsState.AVAILABLE -> "VPS: dost\u0119pny"
    ArVpsState.UNAVAILABLE -> "VPS: brak pokrycia"
    // A null detail prints as "?".
    ArVpsState.ERROR -> "VPS: b\u0142\u0105d (" + (detail ?: "?") + ")"
    ArVpsState.UNCHECKED -> "VPS: \u2014"
}
