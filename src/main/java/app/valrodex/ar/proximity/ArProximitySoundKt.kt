/*
 * Gives each proximity sound a display colour, and maps signal variant strings to sounds.
 */
@file:JvmName("ArProximitySoundKt")

package app.valrodex.ar.proximity

import androidx.compose.ui.graphics.Color

val ArProximitySound.tint: Color
    get() = when (this) {
        ArProximitySound.FIND -> Color(0xFF57C4AE)
        ArProximitySound.ROUTE_START -> Color(0xFFE9C46A)
        ArProximitySound.ROUTE_STOP -> Color(0xFFE76F51)
    }

/** Dźwięk dla wariantu sygnału; nieznane warianty dają null. */
fun proximitySoundForVariant(variant: String): ArProximitySound? = when {
    // This is a prefix match, so "find" and any variant starting with it give FIND. The route
    // variants need an exact match.
    variant.startsWith("find") -> ArProximitySound.FIND
    variant == "route_start" || variant == "route_first" -> ArProximitySound.ROUTE_START
    variant == "route_next" || variant == "route_stop" || variant == "route_done" -> ArProximitySound.ROUTE_STOP
    else -> null
}
