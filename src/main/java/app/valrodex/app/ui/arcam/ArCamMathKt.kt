@file:JvmName("ArCamMathKt")

package app.valrodex.app.ui.arcam

import app.valrodex.ar.proximity.ArProximitySound

/**
 * There is no else branch, so a new kind must be mapped here before this compiles.
 */
fun proximitySoundFor(kind: ArCamTargetKind): ArProximitySound? = when (kind) {
    ArCamTargetKind.FIND -> ArProximitySound.FIND
    ArCamTargetKind.ROUTE_START -> ArProximitySound.ROUTE_START
    ArCamTargetKind.NEXT_STOP,
    ArCamTargetKind.ROUTE_STOP,
    -> ArProximitySound.ROUTE_STOP
    // Plain points play no proximity sound.
    ArCamTargetKind.POINT -> null
}
