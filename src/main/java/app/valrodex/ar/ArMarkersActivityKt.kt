/*
 * Turns each ARCore frame into updates of Compose state for a geospatial marker scene. The
 * remember helpers keep one holder per call site across recompositions. onArFrame returns a
 * callback that only reads and writes the state objects passed into it. Each frame goes through
 * three gates in order: camera tracking (leg and walk sampling always run), Earth tracking, and
 * then pose accuracy before the one-time marker placement. After placement, the same callback
 * computes the nearest and guided targets, the proximity pulse and the VPS check, refreshes the
 * scene when due, and finally rewrites the headline and hint.
 */
package app.valrodex.ar

import android.content.Context
import android.location.LocationManager
import android.util.Log
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import androidx.core.location.LocationManagerCompat
import app.valrodex.ar.body.ArLegsAnchor
import app.valrodex.ar.body.ArWalkSpeed
import app.valrodex.ar.compass.ArCompassMath
import app.valrodex.ar.proximity.ArGlowMath
import app.valrodex.ar.proximity.ArGuidance
import app.valrodex.ar.proximity.ArProximityMath
import app.valrodex.ar.proximity.ArProximityPulse
import app.valrodex.ar.proximity.ArProximitySound
import app.valrodex.ar.ui.ArMiniMapStyle
import app.valrodex.ar.ui.ArQualityRules
import app.valrodex.ar.ui.ArVpsState
import app.valrodex.core.character.FirstPersonLegs
import com.google.android.filament.Engine
import com.google.ar.core.Anchor
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import io.github.sceneview.loaders.ModelLoader
import io.github.sceneview.node.Node
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Measured on the frame clock derived from frame.timestamp, not on wall time. For example, a check
 * at 10_000 ms means the next one can run at 12_000 ms or later.
 */
private const val LOCATION_CHECK_INTERVAL_MS = 2_000L

/**
 * Used on its own and as the prefix of longer hints during calibration, Earth search and accuracy
 * waiting.
 */
private const val SCAN_HINT =
    "Pokaż otoczenie kamerze — rozejrzyj się powoli w lewo, prawo, górę i dół. " +
        "To pomaga ustalić dokładną pozycję."

private const val TAG = "ArMarkers"

private val DebugChipHeight = 27.dp

/**
 * remember keeps the same instance for as long as this call site stays in the composition, so the
 * per-frame callback keeps writing into one object.
 */
@Composable
internal fun rememberArFrameHolder(): ArFrameHolder = remember { ArFrameHolder() }

@Composable
internal fun rememberArMarkerTracking(): ArMarkerTracking = remember { ArMarkerTracking() }

/**
 * The same occlusion instance is shared by updateOcclusion, placeMarker and refreshScene, so it
 * must survive recompositions.
 */
@Composable
internal fun rememberArOcclusion(): ArOcclusionRuntime =
    remember { ArOcclusionRuntime() }

/**
 * Aktualizacja sceny AR na każdą klatkę: poza kamery, stan Earth, prowadzenie do celu
 * oraz stawianie i odświeżanie znaczników.
 */
internal fun onArFrame(
    holder: ArFrameHolder,
    legsTranslation: FloatArray,
    legsPoseMatrix: FloatArray,
    legsAnchor: ArLegsAnchor,
    placedIds: SnapshotStateList<String>,
    walkSpeed: ArWalkSpeed,
    boxScope: BoxScope,
    compassHeading: Double?,
    markers: List<ArMarkerRequest>,
    sceneIds: SnapshotStateList<String>,
    arRadius: Double,
    drawn: SnapshotStateList<Node>,
    finished: MutableState<Boolean>,
    lastFrameMs: MutableState<Long>,
    placementState: MutableState<FirstPersonLegs.Placement>,
    headline: MutableState<String>,
    hint: MutableState<String?>,
    walkSpeedState: MutableFloatState,
    occlusion: ArOcclusionRuntime,
    markerTracking: ArMarkerTracking,
    buildingsInGeometry: MutableState<Int>,
    geometryTriangles: MutableState<Int>,
    geometryReady: MutableState<Boolean>,
    hiddenMarkers: MutableState<Int>,
    testedMarkers: MutableState<Int>,
    lastLocationCheckMs: MutableState<Long>,
    context: Context,
    locationEnabled: MutableState<Boolean>,
    earthTracking: MutableState<Boolean>,
    horizontalAccuracy: MutableState<Double?>,
    yawAccuracy: MutableState<Double?>,
    earthStatus: MutableState<String>,
    heading: MutableState<Double?>,
    course: MutableState<ArMiniMapStyle.CourseTrack?>,
    headingRef: MutableState<Double?>,
    lastAnchor: MutableState<Pair<Double, Double>?>,
    visibleCount: MutableState<Int>,
    markersById: Map<String, ArMarkerRequest>,
    nearestName: MutableState<String?>,
    nearestDistance: MutableState<Double?>,
    nearestDirection: MutableState<String?>,
    bearing: MutableState<Double?>,
    collectId: MutableState<String?>,
    neonPathId: MutableState<String?>,
    pulseActive: MutableState<Boolean>,
    targetDistance: MutableState<Double?>,
    lastBearing: MutableState<Double?>,
    pulseState: MutableState<ArProximityPulse>,
    soundState: MutableState<ArProximitySound>,
    guidanceId: MutableState<String?>,
    vpsState: MutableState<ArVpsState>,
    vpsCheckStarted: MutableState<Boolean>,
    lastVpsCheckMs: MutableState<Long>,
    vpsDetail: MutableState<String?>,
    placed: MutableState<Boolean>,
    refreshLat: MutableState<Double>,
    refreshLng: MutableState<Double>,
    refreshTimestampMs: MutableState<Long>,
    loader: ModelLoader,
    engine: Engine,
    modelNodes: SnapshotStateList<Anchor>,
    nodeOf: MutableState<Int>,
    vpsOf: MutableState<Int>,
    bytesOf: MutableState<Int>,
    failedModels: MutableState<Int>,
    allModels: MutableState<Int>,
): (Session, Frame) -> Unit = onFrame@{ session, frame ->
    if (!finished.value) {
        // The frame and session are stored before the try block. The holder therefore holds the
        // latest frame even when the rest of the callback returns early or throws.
        holder.frame = frame
        holder.session = session
        try {
            // ARCore timestamps are in nanoseconds; for example, 2_500_000_000 ns becomes 2_500
            // ms. Every later timing here (leg dt, location polling, VPS throttling, scene
            // refresh) uses this value.
            val timestampMs = frame.timestamp / 1_000_000
            val tracking = frame.camera.trackingState == TrackingState.TRACKING
            // Pozycja kamery dla nóg; dt z realnego czasu między klatkami.
            frame.camera.pose.getTranslation(legsTranslation, 0)
            // The first frame gets dt 0 because lastFrameMs still holds 0. After that, for
            // example, 1_000 ms followed by 1_033 ms gives 0.033 s.
            val dtLegs = if (lastFrameMs.value == 0L) 0f else (timestampMs - lastFrameMs.value) / 1000f
            lastFrameMs.value = timestampMs
            // Kierunek patrzenia (oś -Z kamery) z macierzy pozy → yaw nóg.
            frame.camera.pose.toMatrix(legsPoseMatrix, 0)
            // Pose.toMatrix writes a column-major 4×4 matrix, so entries 8 and 10 are the x and z
            // of the camera's +Z axis. Negating them gives the forward direction on the ground
            // plane.
            val yawDeg = ArLegsAnchor.yawDegOf(-legsPoseMatrix[8], -legsPoseMatrix[10])
            // Stan UI nóg aktualizujemy tylko przy zmianie ułożenia.
            val placement = legsAnchor.sample(
                x = legsTranslation[0], z = legsTranslation[2],
                yawDeg = yawDeg,
                dtSeconds = dtLegs, tracking = tracking,
            )
            // The comparison uses equals, so an equal Placement causes no state write and no
            // recomposition.
            if (placement != placementState.value) {
                placementState.value = placement
            }
            // Legs were already sampled with tracking=false above. Everything after this point
            // waits for tracking. The calibration text only replaces the UI text while nothing has
            // been placed.
            if (!tracking) {
                // Once anything has been placed, the UI keeps its last text instead of showing
                // calibration messages.
                if (placedIds.isEmpty()) {
                    headline.value = "Kalibruję kamerę…"
                    hint.value = SCAN_HINT
                }
                return@onFrame
            }
            // Prędkość chodu: zapis stanu tylko przy zmianie powyżej progu,
            // żeby nie rekompozycjonować co klatkę.
            val s = walkSpeed.sample(legsTranslation[0], legsTranslation[1], legsTranslation[2], dtLegs)
            // For example, 1.20 → 1.23 m/s is not written, while 1.20 → 1.26 m/s is.
            if (abs(s - walkSpeedState.floatValue) > 0.05f) walkSpeedState.floatValue = s
            // Occlusion runs only on tracked frames, before the Earth gate, so it keeps updating
            // while the geospatial pose is unavailable.
            updateOcclusion(occlusion, markerTracking, buildingsInGeometry, geometryTriangles, geometryReady, hiddenMarkers, testedMarkers, session, frame, nowMs = timestampMs)
            // Location settings are polled at most once per LOCATION_CHECK_INTERVAL_MS of frame time.
            if (timestampMs - lastLocationCheckMs.value >= LOCATION_CHECK_INTERVAL_MS) {
                lastLocationCheckMs.value = timestampMs
                // If the system service is missing (the !! throws) or the call fails, location
                // counts as enabled, so no disabled-location state appears from an error.
                val enabled = runCatching {
                    LocationManagerCompat.isLocationEnabled(context.getSystemService(LocationManager::class.java)!!)
                }.getOrDefault(true)
                // Written only on change to avoid needless recomposition.
                if (enabled != locationEnabled.value) locationEnabled.value = enabled
            }

            val earth = session.earth
            // session.earth is null when Geospatial mode is not enabled in the session config. The
            // accuracy values are cleared so the UI does not show stale numbers.
            if (earth == null || earth.trackingState != TrackingState.TRACKING) {
                earthTracking.value = false
                horizontalAccuracy.value = null
                yawAccuracy.value = null
                earthStatus.value = if (earth != null) {
                    "Earth: ${earth.earthState}/${earth.trackingState}"
                } else {
                    "Earth: brak (Geospatial wyłączone)"
                }
                if (placedIds.isEmpty()) {
                    headline.value = "Szukam sygnału lokalizacji (Geospatial)…"
                    hint.value = SCAN_HINT +
                        " Najlepiej działa na zewnątrz, z widokiem na budynki."
                }
                return@onFrame
            }
            earthTracking.value = true
            earthStatus.value = "Earth: ${earth.earthState}/TRACKING"

            // The geospatial pose is read once and reused for every calculation below in this
            // frame.
            val cgp = earth.cameraGeospatialPose
            horizontalAccuracy.value = cgp.horizontalAccuracy
            yawAccuracy.value = cgp.orientationYawAccuracy
            // Kurs z kwaternionu East-Up-South i ścieżka na minimapie.
            heading.value = ArCompassMath.headingFromEastUpSouthQuaternion(cgp.eastUpSouthQuaternion)
            // The previous track goes in and the extended one comes back, so the track builds up
            // across frames.
            course.value = ArMiniMapStyle.advanceCourse(course.value, cgp.latitude, cgp.longitude)
            // The reference heading is filled only once, from compassHeading, and is not
            // overwritten later.
            if (headingRef.value == null) headingRef.value = compassHeading
            // Ostatnia pozycja, odświeżana po przesunięciu o ponad 5 m.
            val curAnchor = lastAnchor.value
            // The first tracked frame always stores a position. After that, a move of 4.9 m keeps
            // the old pair and 5.1 m replaces it.
            if (curAnchor == null ||
                horizontalDistanceMeters(curAnchor.first, curAnchor.second, cgp.latitude, cgp.longitude) > 5.0
            ) {
                lastAnchor.value = cgp.latitude to cgp.longitude
            }

            // Animacja znaczników według czasu klatki.
            animateMarkers(markerTracking, timestampMs.toDouble())

            // Liczba znaczników z pozycją w promieniu sceny.
            var visible = 0
            // Counts every request with a usable position within arRadius of the camera, whether
            // or not it was selected into the scene.
            for (marker in markers) {
                if (ArMarkerScene.hasPosition(marker.lat, marker.lng) &&
                    ArMarkerScene.distanceMeters(cgp.latitude, cgp.longitude, marker.lat, marker.lng) <= arRadius
                ) visible++
            }
            if (visible != visibleCount.value) visibleCount.value = visible

            // Najbliższy znacznik z pozycją: spośród sceny, a gdy pusta — spośród wszystkich.
            val candidateMarkers = if (sceneIds.isEmpty()) markers else sceneIds.mapNotNull { markersById[it] }
            fun withPos(r: ArMarkerRequest) = ArMarkerScene.hasPosition(r.lat, r.lng)
            // On equal distances, minByOrNull keeps the first candidate in list order.
            val nn = candidateMarkers.filter(::withPos)
                .minByOrNull { horizontalDistanceMeters(cgp.latitude, cgp.longitude, it.lat, it.lng) }
            val dist = nn?.let { horizontalDistanceMeters(cgp.latitude, cgp.longitude, it.lat, it.lng) }
            nearestName.value = nn?.name
            nearestDistance.value = dist
            nearestDirection.value = nn?.let { compassDirectionPl(cgp.latitude, cgp.longitude, it.lat, it.lng) }
            bearing.value = nn?.let { ArMarkerScene.bearingDeg(cgp.latitude, cgp.longitude, it.lat, it.lng) }
            // Set only when the nearest marker is collectible, is in placedIds and is within 12
            // m. A null distance counts as out of range.
            collectId.value = nn?.takeIf { it.collectible && placedIds.contains(it.id) && (dist ?: Double.MAX_VALUE) <= 12.0 }?.id

            // A manual target is taken from neonPathId. If that id is unknown or manualTarget
            // returns null, guidance falls back to pickGuidedTarget.
            val manual = neonPathId.value?.let(markersById::get)?.let {
                ArGuidance.manualTarget(it, cgp.latitude, cgp.longitude)
            }
            // The previous frame's pulseActive is passed in, so the automatic pick can depend on
            // whether the pulse was already on.
            val guidedTarget = manual ?: ArGuidance.pickGuidedTarget(markers, cgp.latitude, cgp.longitude, pulseActive.value)
            // Only a manual target sets a distance here; automatic guidance leaves targetDistance
            // null.
            targetDistance.value = manual?.distanceMeters
            val targetBearing = guidedTarget?.let {
                ArMarkerScene.bearingDeg(cgp.latitude, cgp.longitude, it.marker.lat, it.marker.lng)
            }
            // Without a guided target, the arrow bearing falls back to the bearing of the nearest
            // marker computed above.
            val visibleBearing = targetBearing ?: bearing.value
            if (visibleBearing != lastBearing.value) lastBearing.value = visibleBearing

            // A relative angle needs both the target bearing and compassHeading. Without either,
            // the plan is built with a null angle but still gets the distance and elevation.
            val pulsePlan = when {
                // With no target at all, the plan gets neither a distance nor an angle, only the
                // current active flag.
                guidedTarget == null -> ArProximityMath.plan(null, null, pulseActive.value)
                targetBearing != null && compassHeading != null -> {
                    val rel = ArProximityMath.relativeAngleDeg(targetBearing, compassHeading)
                    val elevation = ArGlowMath.elevationDeg(guidedTarget.marker.alt, cgp.altitude, guidedTarget.distanceMeters)
                    // The manual flag goes into signalDistanceM, so the same raw distance can give
                    // a different signal distance under manual guidance.
                    ArProximityMath.plan(ArMiniMapStyle.signalDistanceM(guidedTarget.distanceMeters, manual != null), rel, pulseActive.value, elevation)
                }
                else -> ArProximityMath.plan(
                    ArMiniMapStyle.signalDistanceM(guidedTarget.distanceMeters, manual != null),
                    null,
                    pulseActive.value,
                    ArGlowMath.elevationDeg(guidedTarget.marker.alt, cgp.altitude, guidedTarget.distanceMeters),
                )
            }
            // FIND is the fallback sound both when there is no target and when the target carries
            // no sound.
            val sound = guidedTarget?.sound ?: ArProximitySound.FIND
            // The plan and sound are written together and only on change. pulseActive is taken
            // from the new plan and is read back on the next frame.
            if (pulsePlan != pulseState.value || sound != soundState.value) {
                pulseState.value = pulsePlan
                soundState.value = sound
                pulseActive.value = pulsePlan.active
            }
            val target = guidedTarget?.marker
            val targetId = target?.id
            if (targetId != guidanceId.value) guidanceId.value = targetId

            // Asynchroniczne sprawdzenie dostępności VPS, gdy pozwalają na to ArQualityRules.
            if (ArQualityRules.shouldCheckVps(vpsState.value, vpsCheckStarted.value, lastVpsCheckMs.value, timestampMs)) {
                vpsCheckStarted.value = true
                lastVpsCheckMs.value = timestampMs
                runCatching {
                    session.checkVpsAvailabilityAsync(cgp.latitude, cgp.longitude) { availability ->
                        vpsState.value = arVpsStateOf(availability)
                        vpsDetail.value = availability.toString()
                    }
                }
            }

            // The placed flag makes placement happen once. Every later frame takes the refresh
            // branch instead.
            if (!placed.value) {
                // Modele stawiamy dopiero przy dostatecznej dokładności pozycji i kierunku.
                if (!ArMarkerScene.shouldPlaceNow(cgp.horizontalAccuracy, cgp.orientationYawAccuracy)) {
                    headline.value = "Poprawiam dokładność pozycji…"
                    // This uses the nearest distance and direction computed earlier in this same
                    // frame.
                    val nv = nearestDistance.value
                    val dir = nearestDirection.value.orEmpty()
                    hint.value = if (nv != null) {
                        SCAN_HINT +
                            " Najbliższa znajdźka jest ~${nv.roundToInt()} m $dir."
                    } else {
                        SCAN_HINT
                    }
                    return@onFrame
                }
                // The flag is set even when no marker is selected, so an empty radius is not
                // retried here; only shouldRefresh can change the scene later.
                placed.value = true
                val selected = ArMarkerScene.selectForScene(markers, cgp.latitude, cgp.longitude, arRadius)
                sceneIds.clear()
                sceneIds.addAll(selected)
                // This position and time become the reference that shouldRefresh compares against
                // on later frames.
                refreshLat.value = cgp.latitude
                refreshLng.value = cgp.longitude
                refreshTimestampMs.value = timestampMs
                headline.value = if (selected.isEmpty()) {
                    "W promieniu ${arRadius.roundToInt()} m nie ma znaczników"
                } else {
                    "Ustawiam ${selected.size} znaczników w świecie…"
                }
                // Selected ids missing from markersById are skipped without a placement. Each
                // placement gets the Earth object and the camera altitude from this frame.
                selected.forEach { id ->
                    markersById[id]?.let { request ->
                        placeMarker(
                            markerTracking,
                            finished, sceneIds, loader, engine,
                            drawn, modelNodes, placedIds, occlusion,
                            nodeOf, vpsOf, bytesOf, context, failedModels, allModels,
                            request, earth, cgp.altitude,
                        )
                    }
                }
            } else if (ArMarkerScene.shouldRefresh(
                    refreshLat.value,
                    refreshLng.value,
                    cgp.latitude,
                    cgp.longitude,
                    refreshTimestampMs.value,
                    timestampMs,
                )
            ) {
                // refreshScene receives the refresh reference states, so it can move the reference
                // point forward when it rebuilds the scene.
                refreshScene(
                    markers, arRadius, sceneIds,
                    refreshLat, refreshLng, refreshTimestampMs,
                    markerTracking, occlusion, placedIds,
                    drawn, modelNodes,
                    nodeOf, vpsOf, bytesOf, markersById,
                    finished, loader, engine, context, failedModels, allModels,
                    earth, cgp, cgp.altitude, timestampMs,
                )
            }

            // Every frame that gets past the gates ends here, so this replaces any headline
            // written earlier in the same frame, including the one set during placement.
            headline.value = when {
                sceneIds.isEmpty() && nearestName.value == null ->
                    "Żaden znacznik z apki nie ma pozycji GPS — nie ma czego postawić (w scenie: ${drawn.size})"
                sceneIds.isEmpty() -> "W promieniu ${arRadius.roundToInt()} m nie ma znaczników (w scenie: ${drawn.size})"
                else -> "${placedIds.size} z ${sceneIds.size} znaczników w świecie (rysowanych: ${drawn.size})"
            }
            // Cases are checked in order, so failed model loads take priority. With a non-empty
            // scene and drawn models, a distance of 80 m gives the "come closer" hint and 40 m
            // gives "you're at the marker".
            hint.value = when {
                failedModels.value > 0 ->
                    "${failedModels.value} model(i) nie wczytało się (brak pliku modelu)."
                sceneIds.isEmpty() && nearestName.value == null ->
                    "Lista znaczników z mapy nie niesie pozycji (same 0,0/NaN) — wróć na mapę i sprawdź, czy punkty mają współrzędne."
                sceneIds.isEmpty() && dist != null ->
                    "Najbliższa: ${nearestName.value ?: ""} ~${dist.roundToInt()} m ${nearestDirection.value ?: ""} — idź w tę stronę, wejdzie w promień."
                drawn.isEmpty() -> "Kotwice gotowe, modele jeszcze się wczytują…"
                dist != null && dist > 60.0 ->
                    "Najbliższa: ${nearestName.value ?: ""} ~${dist.roundToInt()} m ${nearestDirection.value ?: ""}. Podejdź bliżej."
                else -> "Jesteś przy znaczniku — rozejrzyj się, model stoi tuż obok."
            }
        } catch (e: Exception) {
            // Any exception skips only the rest of this frame. finished is not touched, so the
            // next frame runs the whole sequence again.
            Log.e(TAG, "Błąd pętli AR", e)
        }
    }
}
