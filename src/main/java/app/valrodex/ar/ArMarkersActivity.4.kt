package app.valrodex.ar

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.android.filament.Engine
import com.google.ar.core.Anchor
import com.google.ar.core.Config
import com.google.ar.core.Earth
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.StreetscapeGeometry
import com.google.ar.core.TrackingState
import io.github.sceneview.ar.node.AnchorNode
import io.github.sceneview.loaders.ModelLoader
import io.github.sceneview.node.ModelNode
import io.github.sceneview.node.Node
import kotlin.math.sqrt

/* ─────────────────────────── okluzja ─────────────────────────── */

/** Przełącza widoczność znacznika tylko przy zmianie stanu. */
private fun setMarkerVisible(
    runtime: ArOcclusionRuntime,
    id: String,
    model: ModelNode,
    visible: Boolean,
) {
    // A missing entry never equals the requested value, so the first call for an id always
    // applies. After that the node is touched only when visibility actually changes.
    if (runtime.visibleById[id] == visible) return
    runtime.visibleById[id] = visible
    try {
        model.isVisible = visible
        model.setLayerVisible(visible)
    } catch (exception: Throwable) {
        Log.w("ArMarkers", "Nie ustawiłem widoczności znacznika $id", exception)
    }
}

/** Przebudowuje siatkę okluzji z budynków Streetscape, gdy
 *  [ArOcclusion.shouldRebuildGeometry] na to pozwala. */
private fun rebuildOcclusionGeometry(
    runtime: ArOcclusionRuntime,
    buildingsState: MutableState<Int>,
    trianglesState: MutableState<Int>,
    modeEnabledState: MutableState<Boolean>,
    session: Session,
    nowMs: Long,
) {
    if (!ArOcclusion.shouldRebuildGeometry(runtime.lastGeometryMs, nowMs, runtime.geometryDirty)) {
        return
    }
    // The dirty flag and timestamp are cleared before rebuilding. If the rebuild throws partway,
    // it is not retried until shouldRebuildGeometry allows it again.
    runtime.geometryDirty = false
    runtime.lastGeometryMs = nowMs
    // Geometry is emptied first, so buildings that stopped tracking drop out. When the mode is
    // off, the mesh stays empty.
    runtime.geometry.reset()

    // If the config cannot be read, the mode counts as not enabled.
    val streetscapeMode = try {
        session.config.streetscapeGeometryMode
    } catch (exception: Throwable) {
        null
    }
    runtime.modeEnabled = streetscapeMode == Config.StreetscapeGeometryMode.ENABLED

    if (runtime.modeEnabled) {
        try {
            for (geometry in session.getAllTrackables(StreetscapeGeometry::class.java)) {
                if (geometry.trackingState != TrackingState.TRACKING) continue
                if (geometry.type != StreetscapeGeometry.Type.BUILDING) continue
                val mesh = geometry.mesh ?: continue
                val vertices = mesh.vertexList ?: continue
                val indices = mesh.indexList ?: continue
                geometry.meshPose.toMatrix(runtime.poseMatrix, 0)
                // vertexList holds x, y, z per vertex, so the float count is three times
                // vertexListSize. For example, 100 vertices give 300 floats.
                runtime.geometry.addMesh(vertices, indices, runtime.poseMatrix, true, mesh.vertexListSize * 3)
            }
        } catch (exception: Throwable) {
            Log.w("ArMarkers", "Nie wziąłem geometrii budynków", exception)
        }
    }

    buildingsState.value = runtime.geometry.buildingCount
    trianglesState.value = runtime.geometry.triangleCount
    modeEnabledState.value = runtime.modeEnabled
    Log.i(
        "ArMarkers",
        "Okluzja: geometria ${runtime.geometry.buildingCount} budynków, " +
            "${runtime.geometry.triangleCount} trójkątów " +
            "(tryb=${runtime.modeEnabled}, ucięte=${runtime.geometry.truncated})",
    )
}

/** Zwalnia slot budżetu znacznika i pokazuje znacznik. */
private fun failOpenMarker(runtime: ArOcclusionRuntime, id: String, model: ModelNode) {
    // A negative result means the id held no slot. A freed slot's hysteresis state is forgotten so
    // its next owner does not inherit it.
    val freed = runtime.slots.release(id)
    if (freed >= 0) runtime.hysteresis.forget(freed)
    setMarkerVisible(runtime, id, model, visible = true)
}

/** Ticker okluzji: gdy [ArOcclusion.shouldTest] pozwala, testuje każdy
 *  znacznik z kotwicą i go chowa/pokazuje. */
private fun updateOcclusion(
    runtime: ArOcclusionRuntime,
    tracking: ArMarkerTracking,
    buildingsState: MutableState<Int>,
    trianglesState: MutableState<Int>,
    modeEnabledState: MutableState<Boolean>,
    hiddenState: MutableState<Int>,
    testedState: MutableState<Int>,
    session: Session,
    frame: Frame,
    nowMs: Long,
) {
    // Tests run only at the cadence shouldTest allows. The rest of the method, including any
    // geometry rebuild, is skipped between ticks.
    if (!ArOcclusion.shouldTest(runtime.lastTestMs, nowMs)) return
    runtime.lastTestMs = nowMs

    val updates = try {
        frame.getUpdatedTrackables(StreetscapeGeometry::class.java)
    } catch (exception: Throwable) {
        null
    }
    // Any updated Streetscape geometry marks the mesh dirty. A failed or empty query leaves the
    // flag unchanged.
    if (!updates.isNullOrEmpty()) runtime.geometryDirty = true

    rebuildOcclusionGeometry(runtime, buildingsState, trianglesState, modeEnabledState, session, nowMs)

    frame.camera.pose.getTranslation(runtime.cameraPosition, 0)
    val camera = runtime.cameraPosition
    val target = runtime.targetPosition
    val mesh = runtime.geometry

    var tested = 0
    var hidden = 0
    for ((id, model) in tracking.modelById) {
        val anchor = tracking.anchorById[id] ?: continue
        // At most 12 markers are tested per tick, counting only those that got a slot. Which ones
        // get tested depends on modelById's iteration order.
        val slot =
            if (tested < 12) runtime.slots.slotFor(id) else -1
        if (slot < 0) {
            // Poza budżetem albo bez slota: nigdy nie chowamy „na ślepo”.
            failOpenMarker(runtime, id, model)
            continue
        }
        tested += 1

        // An unusable mesh reports no occlusion. The result still passes through the hysteresis,
        // not straight to visibility.
        val occluded = if (!mesh.isUsable) {
            false
        } else try {
            // Cel promienia podbijamy o wysokość zależną od skali modelu.
            anchor.pose.getTranslation(target, 0)
            target[1] += ArOcclusion.targetHeightMeters(ArMarkerScene.scaleFor(tracking.variantById[id].orEmpty()))
            val dx = target[0] - camera[0]
            val dy = target[1] - camera[1]
            val dz = target[2] - camera[2]
            // The ray stops 0.5 m short of the raised target, so geometry right at the marker does
            // not hide it. A target 20 m away is checked over 19.5 m. Markers within 0.5 m are
            // never occluded.
            val distance = sqrt(dx * dx + dy * dy + dz * dz)
            distance > 0.5f &&
                mesh.rayBlocked(
                    camera[0], camera[1], camera[2], dx, dy, dz,
                    distance - 0.5f,
                )
        } catch (exception: Throwable) {
            Log.w("ArMarkers", "Nie policzyłem okluzji dla $id", exception)
            false
        }

        // Visibility comes from the per-slot hysteresis, not from this tick's raw occlusion
        // result.
        val visible = runtime.hysteresis.decide(slot, occluded, nowMs)
        setMarkerVisible(runtime, id, model, visible)
        if (!visible) hidden += 1
    }

    runtime.tested = tested
    runtime.hidden = hidden
    // Each state is written only when its value differs.
    if (hiddenState.value != hidden) hiddenState.value = hidden
    if (testedState.value != tested) testedState.value = tested
}

/* ─────────────────────────── kotwice ─────────────────────────── */

/** Przykleja model znacznika do kotwicy i zapisuje go w [tracking]; zwraca
 *  false, gdy modelu nie udało się wczytać. */
private fun attachMarker(
    tracking: ArMarkerTracking,
    modelLoader: ModelLoader,
    engine: Engine,
    anchorHolders: SnapshotStateList<Node>,
    heldAnchors: SnapshotStateList<Anchor>,
    resolvedIds: SnapshotStateList<String>,
    runtime: ArOcclusionRuntime,
    placedCountState: MutableState<Int>,
    supersededCountState: MutableState<Int>,
    staleCountState: MutableState<Int>,
    context: Context,
    loadFailuresState: MutableState<Int>,
    request: ArMarkerRequest,
    anchor: Anchor,
    recordResolution: Boolean,
    resolveKind: String,
): Boolean {
    // Istniejący znacznik o tym samym id zdejmujemy, żeby się nie zdublował.
    if (tracking.nodeById.containsKey(request.id)) {
        removeMarker(
            tracking, runtime, resolvedIds, anchorHolders, heldAnchors,
            placedCountState, supersededCountState, staleCountState, request.id,
        )
    }
    // The model and holder are built before anything is registered. A load failure therefore
    // leaves no partial entries in tracking or the lists.
    return try {
        val model = ModelNode(
            modelInstance = modelLoader.createModelInstance(request.modelAssetPath),
            scaleToUnits = ArMarkerScene.scaleFor(request.variant),
        )
        val holder = AnchorNode(engine = engine, anchor = anchor).apply {
            addChildNode(model)
        }
        anchorHolders.add(holder)
        heldAnchors.add(anchor)
        tracking.nodeById[request.id] = holder
        tracking.anchorById[request.id] = anchor
        tracking.kindById[request.id] = resolveKind
        tracking.modelById[request.id] = model
        tracking.variantById[request.id] = request.variant
        // resolvedIds keeps each id at most once.
        if (recordResolution && !resolvedIds.contains(request.id)) resolvedIds.add(request.id)
        placedCountState.value = placedCountState.value + 1
        vibrateShort(context)
        true
    } catch (exception: Exception) {
        Log.e("ArMarkers", "Nie wczytałem modelu ${request.modelAssetPath}", exception)
        loadFailuresState.value = loadFailuresState.value + 1
        try {
            // On failure no node holds the anchor, so it is detached here. Callers must not reuse
            // it after a false return.
            anchor.detach()
        } catch (secondary: Throwable) {
            // Błąd odpinania kotwicy pomijamy.
        }
        false
    }
}

/* ─────────────────────────── ścieżki zaczepienia ─────────────────────────── */

/** Zaczepienie [ArMarkerRequest]'a na współrzędnych WGS84 na podanej wysokości. */
private fun placeMarkerWgs84(
    modelLoadingBusy: MutableState<Boolean>,
    wantedMarkerIds: SnapshotStateList<String>,
    tracking: ArMarkerTracking,
    modelLoader: ModelLoader,
    engine: Engine,
    anchorHolders: SnapshotStateList<Node>,
    heldAnchors: SnapshotStateList<Anchor>,
    resolvedIds: SnapshotStateList<String>,
    runtime: ArOcclusionRuntime,
    placedCountState: MutableState<Int>,
    supersededCountState: MutableState<Int>,
    staleCountState: MutableState<Int>,
    context: Context,
    loadFailuresState: MutableState<Int>,
    resolveFailuresState: MutableState<Int>,
    request: ArMarkerRequest,
    earth: Earth,
    altitude: Double,
) {
    // A busy loader or an id that is no longer wanted returns without counting a failure.
    if (modelLoadingBusy.value || !stillWanted(wantedMarkerIds, request.id)) return
    try {
        val anchor = earth.createAnchor(
            request.lat, request.lng, altitude,
            0f, 0f, 0f, 1f,
        )
        if (attachMarker(
                tracking, modelLoader, engine, anchorHolders, heldAnchors, resolvedIds, runtime,
                placedCountState, supersededCountState, staleCountState, context, loadFailuresState,
                request, anchor, recordResolution = true, resolveKind = "wgs84",
            )
        ) {
            staleCountState.value = staleCountState.value + 1
        } else {
            resolveFailuresState.value = resolveFailuresState.value + 1
        }
    } catch (exception: Throwable) {
        Log.e("ArMarkers", "Nie zakotwiczyłem ${request.id}", exception)
        resolveFailuresState.value = resolveFailuresState.value + 1
    }
}

/** Zaczepienie [ArMarkerRequest]'a na terenie pod jego współrzędnymi; wynik
 *  rozwiązania trafia do [onTerrainResolved]. */
private fun placeMarker(
    tracking: ArMarkerTracking,
    modelLoadingBusy: MutableState<Boolean>,
    wantedMarkerIds: SnapshotStateList<String>,
    modelLoader: ModelLoader,
    engine: Engine,
    anchorHolders: SnapshotStateList<Node>,
    heldAnchors: SnapshotStateList<Anchor>,
    resolvedIds: SnapshotStateList<String>,
    runtime: ArOcclusionRuntime,
    placedCountState: MutableState<Int>,
    supersededCountState: MutableState<Int>,
    staleCountState: MutableState<Int>,
    context: Context,
    loadFailuresState: MutableState<Int>,
    resolveFailuresState: MutableState<Int>,
    request: ArMarkerRequest,
    earth: Earth,
    cameraAltitude: Double,
) {
    // Returning here adds nothing to inflightIds.
    if (modelLoadingBusy.value) return
    // Pomijamy id, które już jest w trakcie zaczepiania.
    if (!tracking.inflightIds.add(request.id)) return

    // Bez wysokości w żądaniu: 1.6 m poniżej kamery.
    val fallbackAltitude = request.alt ?: (cameraAltitude - 1.6)
    val resolved = try {
        // The altitude argument is relative to the terrain, so 0.0 places the anchor on the
        // ground.
        earth.resolveAnchorOnTerrainAsync(
            request.lat, request.lng, 0.0,
            0f, 0f, 0f, 1f,
        ) { anchor, terrainState ->
            onTerrainResolved(
                tracking, request, earth, fallbackAltitude, modelLoadingBusy, wantedMarkerIds,
                modelLoader, engine, anchorHolders, heldAnchors, resolvedIds, runtime,
                placedCountState, supersededCountState, staleCountState, context,
                loadFailuresState, resolveFailuresState, anchor, terrainState,
            )
        }
        true
    } catch (exception: Throwable) {
        false
    }
    // The id is removed from inflightIds before falling back. Otherwise a later placeMarker for
    // the same id would be skipped forever.
    if (!resolved) {
        // Kotwica terenowa niedostępna — zaczepiamy na wysokości WGS84.
        tracking.inflightIds.remove(request.id)
        placeMarkerWgs84(
            modelLoadingBusy, wantedMarkerIds, tracking, modelLoader, engine, anchorHolders,
            heldAnchors, resolvedIds, runtime, placedCountState, supersededCountState,
            staleCountState, context, loadFailuresState, resolveFailuresState, request, earth,
            fallbackAltitude,
        )
    }
}
