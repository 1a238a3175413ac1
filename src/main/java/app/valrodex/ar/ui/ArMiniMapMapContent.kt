/*
 * Draws the AR mini-map's contents: the player's 3D puck and the marker dots. The extension
 * function wraps its arguments in a new ArMiniMapMapContent and calls Content inside the map
 * scope. Content runs a MapEffect that creates the puck once, keeps it in the caller's
 * MutableState, and on every rerun updates the puck's appearance, position, heading, walking state
 * and visibility. It then loads the markers into the "ar-minimap-markers" GeoJSON source and adds
 * the glow and dot layers. Each layer is added only if it is missing.
 */
package app.valrodex.ar.ui

import android.util.Log

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.valrodex.ar.ArMarkerRequest
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.settings.TravelMode
import app.valrodex.puck3d.CharacterPucksLayer
import app.valrodex.puck3d.PuckLimits

import com.mapbox.bindgen.Value
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.MapboxExperimental
import com.mapbox.maps.Style
import com.mapbox.maps.extension.compose.MapEffect
import com.mapbox.maps.extension.compose.MapboxMapScope
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.generated.circleLayer
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource

/** Zawartość mapy mini-mapy AR: pionek gracza i warstwy markerów (patrz [ArMiniMapMapContent]). */
@Composable
fun MapboxMapScope.arMiniMapContent(
    markers: List<ArMarkerRequest>,
    playerLat: Double,
    playerLng: Double,
    appearance: CharacterAppearance?,
    walking: Boolean,
    selectedShapes: MutableState<CharacterPucksLayer?>,
    bearing: Double,
) {
    // A new content object is built on every composition, so nothing survives in its fields; the
    // puck lives on only through selectedShapes.
    with(ArMiniMapMapContent(markers, playerLat, playerLng, appearance, walking, selectedShapes, bearing)) {
        Content()
    }
}

/** Zawartość mapy mini-mapy AR. */
private class ArMiniMapMapContent(
    private val markers: List<ArMarkerRequest>,
    private val playerLat: Double,
    private val playerLng: Double,
    private val playerAppearance: CharacterAppearance?,
    private val walking: Boolean,
    private val pionekGracza: MutableState<CharacterPucksLayer?>,
    private val bearingDeg: Double,
) {
    @OptIn(MapboxExperimental::class)
    @Composable
    fun MapboxMapScope.Content() {
        // bearingDeg is a key, so a heading change alone reruns this effect and turns the puck.
        MapEffect(markers, playerLat, playerLng, playerAppearance, walking, bearingDeg) { mapView ->
            // 3D pionek gracza: tworzony raz, przy kolejnych efektach tylko aktualizowany wygląd.
            val ownAppearance = playerAppearance ?: CharacterAppearance.default
            // When a puck is already stored, only its appearance is refreshed, and install is not
            // called a second time.
            val existing = pionekGracza.value
            if (existing != null) {
                existing.setOwnAppearance(ownAppearance, TravelMode.FOOT)
            } else {
                // First run: the puck layer is created on this map view and stored in the shared
                // state, so that later effect runs reuse it.
                CharacterPucksLayer(
                    mapView = mapView,
                    limits = PuckLimits(0, 0, 0),
                    layerId = "ar-minimap-player-puck",
                    ownScreenHeightPx = 24.0,
                ).apply {
                    // The appearance is set before install.
                    setOwnAppearance(ownAppearance, TravelMode.FOOT)
                    install()
                }.also { pionekGracza.value = it }
            }
            // Pozycja, kierunek i chód pionka gracza.
            pionekGracza.value?.own?.let { own ->
                own.updatePosition(playerLng, playerLat)
                // bearingDeg is in degrees and is narrowed to Float.
                own.setHeading(bearingDeg.toFloat())
                own.setWalking(walking)
                // Visibility is forced on with every update.
                own.setVisible(true)
            }
            // The marker layers are built in the style callback, so they are only touched once the
            // map's style is available.
            mapView.mapboxMap.getStyle { style ->
                updateMarkerLayers(style, markers)
            }
        }
    }

    /**
     * Adds a blurred circle layer for one marker kind. It draws from the "ar-minimap-markers"
     * source, so that source must already exist. The filter keeps only features whose "kind"
     * property equals kind. The early return makes repeated calls do nothing.
     */
    private fun addGlowLayer(style: Style, kind: String, layerId: String, color: Int, opacity: Double) {
        if (style.styleLayerExists(layerId)) return
        style.addLayer(
            circleLayer(layerId, "ar-minimap-markers") {
                circleColor(ArMiniMapStyle.hex(color))
                circleRadius(18.0)
                circleBlur(0.85)
                circleOpacity(opacity)
                filter(Expression.eq(Expression.get("kind"), Expression.literal(kind)))
            },
        )
    }

    /**
     * Like addGlowLayer, but draws a sharp dot with a white stroke of 1.8 and the given radius.
     */
    private fun addDotLayer(style: Style, kind: String, layerId: String, color: Int, radius: Double) {
        if (style.styleLayerExists(layerId)) return
        style.addLayer(
            circleLayer(layerId, "ar-minimap-markers") {
                circleColor(ArMiniMapStyle.hex(color))
                circleRadius(radius)
                circleStrokeColor(ArMiniMapStyle.hex(0xFFFFFFFF.toInt()))
                circleStrokeWidth(1.8)
                filter(Expression.eq(Expression.get("kind"), Expression.literal(kind)))
            },
        )
    }

    /**
     * Replaces the marker data and then makes sure all six layers exist. A feature whose kind is
     * not "done", "route" or "find" matches no filter, so it is not drawn.
     */
    private fun updateMarkerLayers(style: Style, markers: List<ArMarkerRequest>) {
        try {
            // An empty markers list gives an empty collection, which clears every dot.
            val collection = FeatureCollection.fromFeatures(markers.map { it.toMiniMapFeature() })
            val json = collection.toJson()
            // The first run creates the source; later runs only swap its "data" property, so the
            // layers that already read from it stay in place.
            if (!style.styleSourceExists("ar-minimap-markers")) {
                style.addSource(
                    geoJsonSource("ar-minimap-markers") {
                        data(json)
                    },
                )
            } else {
                style.setStyleSourceProperty(
                    "ar-minimap-markers",
                    "data",
                    Value.valueOf(json),
                )
            }

            // Glow: miękki, rozmyty dysk pod kropką danej klasy.
            addGlowLayer(style, "done", "ar-minimap-done-glow", 0xFF9CA3AF.toInt(), 0.30)
            // Route and find glows use opacity 0.6, done glows 0.30.
            addGlowLayer(style, "route", "ar-minimap-route-glow", ArMiniMapStyle.routeArgb, 0.6)
            addGlowLayer(style, "find", "ar-minimap-find-glow", ArMiniMapStyle.findArgb, 0.6)
            // Core: kropka w kolorze klasy z białą obwódką.
            addDotLayer(style, "done", "ar-minimap-done", 0xFF9CA3AF.toInt(), 4.0)
            addDotLayer(style, "route", "ar-minimap-route", ArMiniMapStyle.routeArgb, 7.0)
            addDotLayer(style, "find", "ar-minimap-find", ArMiniMapStyle.findArgb, 7.0)
        } catch (t: Throwable) {
            // Any failure, including while the source is being built, is only logged; the puck
            // updates above have already been applied.
            Log.e("valrodex", "mini-mapa: nie udało się dodać warstw: ${t.message}")
        }
    }
}
