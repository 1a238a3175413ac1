package app.valrodex.ar

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.android.filament.Engine
import com.google.ar.core.Anchor
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.Config
import com.google.ar.core.Earth
import com.google.ar.core.GeospatialPose
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import io.github.sceneview.loaders.ModelLoader
import io.github.sceneview.node.Node

// Wynik asynchronicznej kotwicy terenowej: przypina marker albo schodzi na kotwicę WGS84.
private fun onTerrainAnchorResolved(
    tracking: ArMarkerTracking,
    request: ArMarkerRequest,
    earth: Earth,
    heightOffset: Double,
    exitingState: MutableState<Boolean>,
    sceneIds: SnapshotStateList<String>,
    loader: ModelLoader,
    engine: Engine,
    nodes: SnapshotStateList<Node>,
    anchors: SnapshotStateList<Anchor>,
    markerIds: SnapshotStateList<String>,
    runtime: ArOcclusionRuntime,
    anchoredCountState: MutableState<Int>,
    placedCountState: MutableState<Int>,
    occludedCountState: MutableState<Int>,
    context: Context,
    modelCountState: MutableState<Int>,
    failedCountState: MutableState<Int>,
    anchor: Anchor?,
    anchorState: Anchor.TerrainAnchorState,
) {
    // The id leaves the in-flight set before any other check, so a later refresh can request this
    // marker again whatever the outcome.
    tracking.inflightIds.remove(request.id)
    // Anything placed here would belong to a closing screen or a marker no longer in the set, so
    // both cases fall through to the detach at the bottom.
    if (!isExiting(exitingState) && stillWanted(sceneIds, request.id)) {
        if (anchorState == Anchor.TerrainAnchorState.SUCCESS) {
            // The non-null assertion relies on a SUCCESS state always coming with an anchor.
            if (attachMarker(
                    tracking, loader, engine, nodes, anchors, markerIds, runtime,
                    anchoredCountState, placedCountState, occludedCountState, context, modelCountState,
                    request, anchor!!, true, "terrain",
                )
            ) {
                setPlacedCount(placedCountState, placedCount(placedCountState) + 1)
            } else {
                setFailedCount(failedCountState, failedCount(failedCountState) + 1)
            }
        } else {
            Log.w("ArMarkers", "Terrain anchor dla ${request.id} nie wyszedł: $anchorState")
            // The failed terrain anchor is detached before the WGS84 fallback, so one marker never
            // keeps two anchors.
            runCatching { anchor?.detach() }
            placeMarkerWgs84(
                exitingState, sceneIds, tracking, loader, engine, nodes, anchors, markerIds, runtime,
                anchoredCountState, placedCountState, occludedCountState, context, modelCountState,
                failedCountState, request, earth, heightOffset,
            )
        }
        // The return skips the final detach: the anchor now belongs to the marker or was already
        // detached above.
        return
    }
    // Ekran się zamyka albo marker wypadł z zestawu — kotwica niepotrzebna.
    runCatching { anchor?.detach() }
}

// Przelicza zestaw markerów wokół bieżącej pozycji i dokłada/zdejmuje tylko różnicę.
private fun refreshScene(
    markers: List<ArMarkerRequest>,
    radiusM: Double,
    sceneIds: SnapshotStateList<String>,
    lastLatState: MutableState<Double>,
    lastLngState: MutableState<Double>,
    lastRefreshMsState: MutableState<Long>,
    tracking: ArMarkerTracking,
    runtime: ArOcclusionRuntime,
    markerIds: SnapshotStateList<String>,
    nodes: SnapshotStateList<Node>,
    anchors: SnapshotStateList<Anchor>,
    anchoredCountState: MutableState<Int>,
    placedCountState: MutableState<Int>,
    occludedCountState: MutableState<Int>,
    requestsById: Map<String, ArMarkerRequest>,
    exitingState: MutableState<Boolean>,
    loader: ModelLoader,
    engine: Engine,
    context: Context,
    modelCountState: MutableState<Int>,
    failedCountState: MutableState<Int>,
    earth: Earth,
    pose: GeospatialPose,
    heightOffset: Double,
    nowMs: Long,
) {
    val selected = ArMarkerScene.selectForScene(markers, pose.latitude, pose.longitude, radiusM)
    // The diff must be taken against the old set before sceneIds is overwritten, otherwise it
    // would always come out empty.
    val diff = ArMarkerScene.diff(sceneIds.toList(), selected)
    // The new set is published before any placement, so async anchor callbacks checking
    // stillWanted already see it.
    sceneIds.clear()
    sceneIds.addAll(selected)
    setLastLat(lastLatState, pose.latitude)
    setLastLng(lastLngState, pose.longitude)
    setLastRefreshMs(lastRefreshMsState, nowMs)
    if (diff.toRemove.isNotEmpty()) {
        Log.i("ArMarkers", "Zestaw AR: zdejmuję ${diff.toRemove.size} (${diff.toRemove})")
    }
    // Removals run before additions.
    for (id in diff.toRemove) {
        removeMarker(
            tracking, runtime, markerIds, nodes, anchors,
            anchoredCountState, placedCountState, occludedCountState, id,
        )
    }
    if (diff.toAdd.isNotEmpty()) {
        Log.i("ArMarkers", "Zestaw AR: dokładam ${diff.toAdd.size} (${diff.toAdd})")
    }
    for (id in diff.toAdd) {
        val request = requestsById[id]
        // An id with no matching request is skipped silently.
        if (request != null) {
            placeMarker(
                tracking, exitingState, sceneIds, loader, engine, nodes, anchors, markerIds, runtime,
                anchoredCountState, placedCountState, occludedCountState, context, modelCountState,
                failedCountState, request, earth, heightOffset,
            )
        }
    }
}

// Stawia klocek kontrolny ~2 m przed kamerą, żeby sprawdzić okluzję budynków.
private fun placeTestMarkerInFront(
    holder: ArFrameHolder,
    hintState: MutableState<String>,
    sceneIds: SnapshotStateList<String>,
    markers: List<ArMarkerRequest>,
    requestsById: Map<String, ArMarkerRequest>,
    tracking: ArMarkerTracking,
    loader: ModelLoader,
    engine: Engine,
    nodes: SnapshotStateList<Node>,
    anchors: SnapshotStateList<Anchor>,
    markerIds: SnapshotStateList<String>,
    runtime: ArOcclusionRuntime,
    anchoredCountState: MutableState<Int>,
    placedCountState: MutableState<Int>,
    occludedCountState: MutableState<Int>,
    context: Context,
    modelCountState: MutableState<Int>,
    statusState: MutableState<String>,
) {
    val frame = holder.frame
    val session = holder.session
    if (frame == null || session == null) {
        setHint(hintState, "Chwila — kamera jeszcze się nie rozgrzała.")
        return
    }
    if (frame.camera.trackingState != TrackingState.TRACKING) {
        setHint(hintState, "Skieruj telefon na otoczenie (podłogę), żeby AR się zakotwiczył.")
        return
    }
    // A failed createAnchor or attach ends up in onFailure and shows the exception class in the
    // hint.
    runCatching {
        // The offset is 0.35 m below and 2.2 m ahead of the camera along its -Z view axis, about
        // 2.23 m in all, hence "~2 m".
        val pose = frame.camera.pose.compose(Pose.makeTranslation(0.0f, -0.35f, -2.2f))
        // Sama pozycja, bez obrotu kamery — klocek stoi prosto.
        val anchor = session.createAnchor(Pose(pose.translation, floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f)))
        val firstId = sceneIds.firstOrNull()
        // Name and coordinates come from the first marker in the scene, otherwise the first one on
        // the list.
        val request = firstId?.let { requestsById[it] } ?: markers.firstOrNull()
        val name = request?.name ?: "Test"
        val lat = request?.lat ?: 0.0
        val lng = request?.lng ?: 0.0
        if (attachMarker(
                tracking, loader, engine, nodes, anchors, markerIds, runtime,
                anchoredCountState, placedCountState, occludedCountState, context, modelCountState,
                ArMarkerRequest("test", name, "find", lat, lng), anchor, false, "terrain",
            )
        ) {
            setStatus(statusState, "Klocek kontrolny stoi ~2 m przed Tobą.")
            setHint(
                hintState,
                "Obejdź budynek tak, żeby klocek został ZA ścianą — gdy zniknie, okluzja budynków działa (linie okluzji w diagnostyce).",
            )
        } else {
            setStatus(statusState, "Nie wczytałem modelu testowego (brak pliku .glb w apce).")
        }
    }.onFailure { e ->
        Log.e("ArMarkers", "Testowa kotwica nie wyszła", e)
        setHint(hintState, "Nie udało się postawić klocka testowego: ${e.javaClass.simpleName}.")
    }
}

// Zdejmuje wszystkie markery i kotwice oraz zeruje liczniki przed wyjściem z ekranu.
private fun cleanupBeforeExit(
    exitingState: MutableState<Boolean>,
    nodes: SnapshotStateList<Node>,
    anchors: SnapshotStateList<Anchor>,
    tracking: ArMarkerTracking,
    markerIds: SnapshotStateList<String>,
    sceneIds: SnapshotStateList<String>,
    runtime: ArOcclusionRuntime,
    geometryMeshCountState: MutableState<Int>,
    geometryBuildingCountState: MutableState<Int>,
    occludedMarkerCountState: MutableState<Int>,
    occlusionTestedCountState: MutableState<Int>,
    requestedCountState: MutableState<Int>,
    placedCountState: MutableState<Int>,
    pendingCountState: MutableState<Int>,
) {
    // The exiting flag is set first so terrain callbacks that arrive during or after cleanup
    // detach their anchors instead of attaching markers.
    setExiting(exitingState, true)
    runCatching {
        // The loop walks a copy because nodes is modified while iterating.
        for (node in nodes.toList()) {
            nodes.remove(node)
        }
        for (anchor in anchors.toList()) {
            // Each detach is wrapped on its own so one failure does not leave the remaining
            // anchors attached.
            runCatching { anchor.detach() }
        }
        anchors.clear()
        tracking.nodeById.clear()
        tracking.anchorById.clear()
        tracking.kindById.clear()
        tracking.modelById.clear()
        tracking.variantById.clear()
        tracking.inflightIds.clear()
        markerIds.clear()
        sceneIds.clear()
        runtime.geometry.reset()
        runtime.hysteresis.reset()
        runtime.slots.clear()
        runtime.visibleById.clear()
        runtime.lastTestMs = Long.MIN_VALUE
        runtime.lastGeometryMs = -1L
        runtime.geometryDirty = true
        runtime.hidden = 0
        runtime.tested = 0
        setGeometryMeshCount(geometryMeshCountState, 0)
        setGeometryBuildingCount(geometryBuildingCountState, 0)
        setOccludedCount(occludedMarkerCountState, 0)
        setOcclusionTestedCount(occlusionTestedCountState, 0)
        setRequestedCount(requestedCountState, 0)
        setPlacedCount(placedCountState, 0)
        setPendingCount(pendingCountState, 0)
    }
}

// Konfiguracja sesji ARCore: Geospatial, geometria budynków (jeśli wspierana) i najlepsza kamera.
private fun configureSession(cameraInfoState: MutableState<String>, session: Session, config: Config) {
    config.geospatialMode = Config.GeospatialMode.ENABLED
    config.planeFindingMode = Config.PlaneFindingMode.DISABLED
    // An exception from the support query counts as unsupported.
    val streetscape = runCatching {
        session.isGeospatialModeSupported(Config.GeospatialMode.ENABLED)
    }.getOrDefault(false)
    config.streetscapeGeometryMode = if (streetscape) {
        Config.StreetscapeGeometryMode.ENABLED
    } else {
        Config.StreetscapeGeometryMode.DISABLED
    }
    Log.i("ArMarkers", "Tryb geometrii budynków (okluzja): $streetscape")
    // A failure here is only logged, and the session keeps running with its default camera config.
    runCatching {
        val supportedCameraConfigs = session.getSupportedCameraConfigs(CameraConfigFilter(session))
        val options = supportedCameraConfigs.map { cameraConfig ->
            ArCameraConfigMath.Option(
                cameraConfig.cameraId,
                cameraConfig.textureSize.width,
                cameraConfig.textureSize.height,
                cameraConfig.fpsRange.upper,
            )
        }
        Log.i(
            "ArMarkers",
            "Konfiguracje kamery ARCore: " + options.joinToString { o ->
                "${o.cameraId} ${o.textureWidth}x${o.textureHeight}@${o.maxFps}"
            },
        )
        // With null the session keeps its default camera config.
        val best = ArCameraConfigMath.bestIndex(options)
        if (best != null) {
            // The index fits both lists because options was mapped from supportedCameraConfigs in
            // the same order.
            session.cameraConfig = supportedCameraConfigs[best]
            setCameraInfo(cameraInfoState, ArCameraConfigMath.describe(options[best], options.size))
        } else {
            setCameraInfo(cameraInfoState, "kamera: brak konfiguracji (domyślna)")
        }
        Log.i("ArMarkers", cameraInfo(cameraInfoState))
    }.onFailure { e ->
        Log.w("ArMarkers", "Nie udało się wybrać konfiguracji kamery ARCore", e)
    }
}
