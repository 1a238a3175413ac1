/*
 * Opens turn-by-turn directions to one point in an outside app. It builds a geo URI intent and a
 * Google Maps directions URL for the same coordinates and offers both in one chooser. If the
 * chooser cannot start, it opens the web URL directly.
 */
package app.valrodex.core.navigation

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.net.toUri

import app.valrodex.core.settings.TravelMode

/** Открытие пешего/вело/скутерного маршрута во внешнем навигаторе. */
object ExternalNavigation {
    /**
     * @return true, если удалось открыть хотя бы один канал (geo или https).
     */
    fun openTurnByTurn(
        context: Context,
        lat: Double,
        lng: Double,
        label: String,
        travelMode: TravelMode,
        chooserTitle: String,
    ): Boolean {
        // BIKE and SCOOTER both map to the bicycling travel mode in the web URL.
        val gMode = when (travelMode) {
            TravelMode.FOOT -> "walking"
            TravelMode.BIKE, TravelMode.SCOOTER -> "bicycling"
        }
        // The label is URI-encoded so spaces or ampersands in it cannot break the query of the geo
        // URI.
        val encLabel = Uri.encode(label)
        val label0 = "geo:$lat,$lng?q=$lat,$lng($encLabel)"
        val geoIntent = Intent(Intent.ACTION_VIEW, label0.toUri())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val webUri =
            "https://www.google.com/maps/dir/?api=1&destination=$lat,$lng&travelmode=$gMode".toUri()
        val webIntent = Intent(Intent.ACTION_VIEW, webUri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val chooser = Intent.createChooser(geoIntent, chooserTitle)
        // The web intent is added as an extra initial entry, so the chooser lists it beside the
        // apps that handle the geo URI.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(webIntent))
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(chooser)
            true
        } catch (e: ActivityNotFoundException) {
            // Fallback when the chooser throws: the web intent is tried alone, and false is
            // returned only if that also fails.
            try {
                context.startActivity(webIntent)
                true
            } catch (e: ActivityNotFoundException) {
                false
            }
        }
    }
}
