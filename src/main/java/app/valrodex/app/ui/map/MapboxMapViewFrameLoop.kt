package app.valrodex.app.ui.map

import android.location.Location
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.valrodex.app.ui.arcam.ArCamFix
import app.valrodex.app.ui.map.npc.NpcPoseSink
import app.valrodex.app.ui.map.npc.NpcWalkDirector
import app.valrodex.app.ui.map.puck3d.FindMarkersLayer
import app.valrodex.app.ui.map.puck3d.RouteMarkersLayer
import app.valrodex.core.geo.LatLng
import app.valrodex.core.location.DeviceLocationProvider
import app.valrodex.puck3d.MarkerRepaintTick
import app.valrodex.puck3d.PuckEmoteDirector
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CameraState
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorPositionChangedListener
import com.mapbox.maps.plugin.locationcomponent.location
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.withTimeoutOrNull

// One loop wires every per-frame state read into the camera plan input.
@Suppress("CyclomaticComplexMethod")
internal suspend fun mapboxMapFrameLoop(
    mapView: MapView,
    locationEnabled: Boolean,
    fpsEnabledState: State<Boolean>,
    fps: FpsMode,
    session: MapPuckSession,
    markerRepaintTick: MarkerRepaintTick,
    findPlanState: State<FindMarkersPlan>,
    routePlanState: State<RouteMarkersPlan>,
    puckMotion: PuckMotion,
    initialPosition: LatLng?,
    deviceLocation: DeviceLocationProvider?,
    navView: NavView,
    puckMotionSeeded: MutableState<Boolean>,
    frameInput: FrameCameraInput,
    npcWalk: NpcWalkDirector,
    playerPlacedSent: AtomicBoolean,
    onPlayerLocatedState: State<() -> Unit>,
    arCamFix: MutableState<ArCamFix?>,
    frameArbiter: FrameCameraArbiter,
    cameraCommandState: State<RouteCameraCommand>,
    commandWatch: CameraCommandWatch,
    planSchedule: MarkerPlanSchedule,
    planInputsState: State<MarkerPlanSchedule.Inputs>,
    gestures: MapGestureFlags,
    planVersion: MutableState<Int>,
) {
        // With location off, no layers are installed and nothing needs cleanup.
        if (!locationEnabled) return
        if (fpsEnabledState.value) fps.enter(cameraSnapshot(mapView.mapboxMap.cameraState)) else {
            // Leaving FPS restores the handed-off camera only when follow is off, since follow
            // then drives the camera. A failing setCamera is ignored.
            fps.exit()?.let { handoff -> if (!session.followUser) runCatching { mapView.mapboxMap.setCamera(handoff.toCameraOptions()) } }
        }
        if (!fpsEnabledState.value) session.pucks?.own?.setFollowCamera(false)
        // The own puck is hidden in FPS mode.
        session.pucks?.own?.setVisible(!fpsEnabledState.value)
        // Marker layers share the pucks' repaint tick and get the current plans pushed once.
        val findMarkers = FindMarkersLayer(mapView, repaintTick = markerRepaintTick).also {
            session.findMarkers = it; it.install()
        }
        val routeMarkers = RouteMarkersLayer(mapView, repaintTick = markerRepaintTick).also {
            session.routeMarkers = it; it.install()
        }
        MarkerPlanPush.toFind(findMarkers, findPlanState.value)
        MarkerPlanPush.toRoute(routeMarkers, routePlanState.value)
        // Apply the current light preset to the marker layers.
        session.lightPreset?.let { findMarkers.setLightPreset(it); routeMarkers.setLightPreset(it) }
        val puckEmotes = PuckEmoteDirector()
        // The seeded flag outlives this loop, so a restart does not seed the motion model again
        // with the stale initial position.
        if (!puckMotionSeeded.value) {
            puckMotionSeeded.value = true
            initialPosition?.let { puckMotion.onFix(it.lng, it.lat, null, null, monoNowMs()) }
        }
        // Frame-clock state, carried across frames.
        var renderStartMs = 0L; var lastFrameNanos = 0L; var lastFixMs = 0L
        // Without a device location provider the indicator is the only feed, so it is enabled from
        // the start.
        var locPoint = deviceLocation == null
        // Last known camera zoom and pitch, fed to the NPC walk.
        val navCam = navView
        var zoom = navCam.zoom; var pitch = navCam.pitch
        // North: one eased turn over 450 ms.
        var northFrom = 0.0; var northActive = false; var northStartMs = 0L
        // AR camera fix, throttled to about three updates a second.
        var lastArFixMs = 0L
        var followApplied = false
        var followSettleUntilMs = 0L
        var lastFollowRecenterToken = 0
        var recenterTokenSeen = false
        var lastFollowUser = session.followUser
        var walking = false
        var lastMotion: PuckState? = null
        var shown = Float.NaN
        val npcSink = NpcPoseSink { stableId, pose ->
            session.pucks?.poseSink(stableId)?.let { sink ->
                sink.updatePosition(pose.lng, pose.lat)
                sink.setHeading(pose.bearingDeg.toFloat())
            }
        }
        val locationFlow = deviceLocation?.startUpdates { fix ->
            lastFixMs = monoNowMs()
            puckMotion.onFix(fix.longitude, fix.latitude, if (fix.hasSpeed()) fix.speed.toDouble() else null, if (fix.hasBearing()) fix.bearing.toDouble() else null, monoNowMs(), ageMs = fixAgeMs(fix))
        }
        // Back in the foreground: let the motion model resume and restart the
        // frame delta and the follow bearing.
        val locationResumeUnsubscribe = deviceLocation?.onAppResumed {
            // Zeroing the frame clock gives the next frame a dt of 0 instead of one delta spanning
            // the whole time in the background.
            puckMotion.onAppResumed(); shown = Float.NaN; lastFrameNanos = 0L
        }
        // The plugin's own tick is the fallback feed (no service delivering).
        val indicatorListener = OnIndicatorPositionChangedListener { point ->
            if (locPoint) puckMotion.onFix(point.longitude(), point.latitude(), null, null, monoNowMs())
        }
        val locationComponent = mapView.location
        locationComponent.addOnIndicatorPositionChangedListener(indicatorListener)
        try {
            while (true) {
                // A short timeout falls back to the monotonic wall clock when
                // the frame signal stalls.
                val frameNs = withTimeoutOrNull(32L, frameNs) ?: System.nanoTime()
                val nowMs = frameNs / 1_000_000
                if (renderStartMs == 0L) renderStartMs = nowMs
                // The first frame, and the first after resume, gets dt 0. Frames 16_666_667 ns
                // apart give a dt of about 0.0167 s.
                val dt = if (lastFrameNanos == 0L) 0.0 else (frameNs - lastFrameNanos) / 1e9
                lastFrameNanos = frameNs
                frameInput.userTouching = session.userTouching.get()
                if (deviceLocation != null) {
                    // The indicator fallback feeds only after 5 s without a
                    // device fix (counted from the first frame until one arrives).
                    locPoint = if (lastFixMs == 0L) nowMs - renderStartMs > 5000L
                    else nowMs - lastFixMs > 5000L
                }
                // The NPCs integrate here, in monotonic frame time, once per frame.
                npcWalk.tick(nowMs, zoom, pitch, npcSink)
                // Until the motion model has a pose, nothing below runs: no welcome beat, no AR
                // fix and no camera plan. The NPCs above still tick. A frame where the puck did not
                // move (tick gives null) keeps the last pose, so the camera still answers.
                val motion = (puckMotion.tick(nowMs) ?: lastMotion ?: continue).also { lastMotion = it }
                // The welcome beat fires once, the first time the puck is placed.
                if (playerPlacedSent.compareAndSet(false, true)) onPlayerLocatedState.value.invoke()
                if (nowMs - lastArFixMs >= 300L) {
                    lastArFixMs = nowMs
                    // With 300 ms between updates there are about 3.3 a second. A NaN or infinite
                    // heading or speed is sent as null.
                    arCamFix.value = ArCamFix(
                        lng = motion.lng, lat = motion.lat,
                        headingDeg = if (motion.headingDeg.isInfinite() || motion.headingDeg.isNaN()) null else motion.headingDeg.toDouble(),
                        speedMps = if (motion.speedMps.isInfinite() || motion.speedMps.isNaN()) null else motion.speedMps.toDouble(),
                    )
                }
                if (fpsEnabledState.value) {
                    // In FPS mode a north request goes to the FPS camera instead of the eased turn
                    // below.
                    if (session.northRequest) { session.northRequest = false; fps.faceNorth() }
                    val s = fps.frame(
                    lng = motion.lng,
                    lat = motion.lat,
                    headingDeg = motion.headingDeg,
                    speedMps = motion.speedMps,
                    )
                    // FPS-only inputs fill only in this branch; a missing FPS
                    // camera leaves them NaN.
                    frameInput.mode = FrameCameraMode.FPS
                    frameInput.fpsLng = s?.lng ?: Double.NaN
                    frameInput.fpsLat = s?.lat ?: Double.NaN
                    frameInput.fpsZoom = s?.zoom ?: Double.NaN
                    frameInput.fpsPitch = s?.pitch ?: Double.NaN
                    frameInput.fpsBearing = s?.bearingDeg ?: Double.NaN
                    applyCameraPlan(
                        mapView,
                        frameArbiter.decide(frameInput), session,
                    )
                } else {
                    // Without an own puck the frame ends here, and no browse, follow or north plan
                    // is applied.
                    val puck = session.pucks?.own ?: continue
                    puck.updatePosition(motion.lng, motion.lat)
                    puck.setHeading(motion.headingDeg)
                    // The walking flag is pushed only when it changes; the emote
                    // director gets the speed every frame.
                    val nowWalking = motion.walking
                    if (nowWalking != walking) {
                        walking = nowWalking
                        puck.setWalking(nowWalking)
                    }
                    puckEmotes.onMotion(
                        speedMps = motion.speedMps,
                        nowMs = nowMs,
                    )
                    puck.setEmoteFrame(puckEmotes.frame(nowMs))
                    // Every queued signal is drained each frame, stopping at the first null.
                    while (true) {
                        puckEmotes.trigger(PuckEmoteSignals.poll() ?: break, nowMs)
                    }
                    val cameraState = mapView.mapboxMap.cameraState
                    zoom = cameraState.zoom
                    pitch = cameraState.pitch
                    val userAnimating = mapView.mapboxMap.isUserAnimationInProgress()
                    val routeCommandToken = cameraCommandState.value.token
                    commandWatch.tick(routeCommandToken, userAnimating, session.followUser, nowMs)
                    // Bumping the version is what asks for a new marker plan. The schedule makes
                    // the decision.
                    if (planSchedule.decide(nowMs, cameraState.zoom, planInputsState.value).recompute) {
                        planVersion.value += 1
                    }
                    // North is an eased turn: capture the bearing once, then
                    // ease from it.
                    if (session.northRequest) {
                        session.northRequest = false
                        northActive = true
                        northFrom = cameraState.bearing
                        northStartMs = nowMs
                    }
                    // For example, 225 ms after the request the progress is 0.5, and from 450 ms
                    // on it stays at 1.0. NaN means no turn is in progress.
                    val northProgress = if (northActive) {
                        ((nowMs - northStartMs).toDouble() / 450L).coerceIn(0.0, 1.0)
                    } else Double.NaN
                    val nowFollowing = session.followUser
                    val nowRecenterToken = session.recenterToken
                    // A changed recenter token counts only once a token has been seen.
                    val followRecenter = recenterTokenSeen && nowRecenterToken != lastFollowRecenterToken
                    recenterTokenSeen = true
                    lastFollowRecenterToken = nowRecenterToken
                    // This is true only on the frame where following turns on, not while it stays
                    // on.
                    val followSnapped = nowFollowing && !lastFollowUser
                    lastFollowUser = nowFollowing
                    // Follow start or recenter re-seats the follow bearing on the puck's heading.
                    if (nowFollowing && (followSnapped || followRecenter)) {
                        shown = motion.headingDeg
                        followSettleUntilMs = nowMs
                    }
                    // A touch suspends following without turning follow off, and following resumes
                    // when the touch ends.
                    val following = nowFollowing && nowMs >= followSettleUntilMs && !session.userTouching.get()
                    if (following) {
                        // The 0.18 blend factor applies per frame and is not scaled by dt, so the
                        // follow bearing settles faster at higher frame rates. A NaN bearing, as
                        // after resume, takes the heading directly.
                        shown = if (shown.isNaN()) motion.headingDeg else lerpAngleDeg(shown, motion.headingDeg, 0.18f)
                    }
                    // followCamera is written only when it changes, like the walking flag.
                    if (following != followApplied) {
                        followApplied = following
                        puck.setFollowCamera(following)
                    }
                    val plan = frameArbiter.decide(frameInput.also {
                        // An active north turn takes priority over follow.
                        it.mode = when {
                            northActive -> FrameCameraMode.NORTH
                            following -> FrameCameraMode.FOLLOW
                            else -> FrameCameraMode.BROWSE
                        }
                        it.camZoom = cameraState.zoom
                        it.camPitch = cameraState.pitch
                        it.camLng = cameraState.center.longitude()
                        it.camLat = cameraState.center.latitude()
                        it.dtSeconds = dt
                        it.panning = gestures.panning
                        it.scaling = gestures.scaling
                        it.tilting = gestures.tilting
                        it.animationInProgress = userAnimating
                        it.commandIdle = commandWatch.isConsumed(routeCommandToken)
                        it.recenterRequested = followRecenter
                        it.northFromBearing = northFrom
                        it.northEased = northEase(northProgress)
                        it.followLng = motion.lng
                        it.followLat = motion.lat
                        it.possessionProgress = session.possessionProgress
                        it.possessionLng = motion.lng
                        it.possessionLat = motion.lat
                        it.possessionTargetBearing = motion.headingDeg.toDouble()
                        // A missing possession or release start camera is passed on as NaN.
                        it.possessionFromZoom = session.possessionFrom?.zoom ?: Double.NaN
                        it.possessionFromPitch = session.possessionFrom?.pitch ?: Double.NaN
                        it.possessionFromBearing = session.possessionFrom?.bearing ?: Double.NaN
                        it.releaseProgress = session.releaseProgress
                        it.releaseFromZoom = session.releaseFrom?.zoom ?: Double.NaN
                        it.releaseFromPitch = session.releaseFrom?.pitch ?: Double.NaN
                        it.releaseFromBearing = session.releaseFrom?.bearing ?: Double.NaN
                        it.releaseLng = motion.lng
                        it.releaseLat = motion.lat
                        it.releaseTargetBearing = motion.headingDeg.toDouble()
                        it.followBearing = shown.toDouble()
                    })
                    applyCameraPlan(mapView, plan, session)
                    // Clearing the turn only after the plan is applied lets the frame at progress
                    // 1.0 finish it before the mode falls back.
                    if (northActive && northProgress >= 1.0) northActive = false
                }
            }
        } finally {
            // This also runs on cancellation. It ends the location updates and the resume hook
            // before the layers go.
            locationFlow?.invoke()
            locationResumeUnsubscribe?.invoke()
            locationComponent.removeOnIndicatorPositionChangedListener(indicatorListener)
            session.pucks?.own?.setVisible(false)
            // Only its host may clear the slots: another map's layers may
            // already occupy them.
            if (session.findMarkers === findMarkers) session.findMarkers = null
            // The layers are detached even when the session slot now holds another map's layers.
            findMarkers.detach()
            if (session.routeMarkers === routeMarkers) session.routeMarkers = null
            routeMarkers.detach()
        }
}

/** The camera as the first-person mode enters from it. */
internal fun cameraSnapshot(state: CameraState): FpsCamera =
    FpsCamera(state.center.longitude(), state.center.latitude(), state.zoom, state.pitch, state.bearing)

internal fun FpsCamera.toCameraOptions(): CameraOptions =
    CameraOptions.Builder()
        .center(Point.fromLngLat(lng, lat))
        .zoom(zoom)
        .pitch(pitch)
        .bearing(bearingDeg)
        .build()

/** Age of [fix] in ms, from its elapsed-realtime stamp or else its wall-clock time; null when it has neither. */
internal fun fixAgeMs(fix: Location): Long? = when {
    fix.elapsedRealtimeNanos > 0L -> (SystemClock.elapsedRealtimeNanos() - fix.elapsedRealtimeNanos) / 1_000_000
    fix.time > 0L -> System.currentTimeMillis() - fix.time
    else -> null
}?.coerceAtLeast(0L)

/** Turns [from] toward [to] by the fraction [t] along the shorter arc; the result is in 0..360. */
internal fun lerpAngleDeg(from: Float, to: Float, t: Float): Float {
    var delta = (to - from) % 360f
    if (delta > 180f) delta -= 360f
    if (delta < -180f) delta += 360f
    return ((from + delta * t) % 360f + 360f) % 360f
}

/** Writes one frame's camera [plan] to [mapView]; the padding follows the plan's [FramePadding]. */
internal fun applyCameraPlan(mapView: MapView, plan: FrameCameraPlan, session: MapPuckSession) {
    val options = when (plan) {
        FrameCameraPlan.Skip -> return
        is FrameCameraPlan.Full -> CameraOptions.Builder()
            .center(Point.fromLngLat(plan.lng, plan.lat))
            .zoom(plan.zoom)
            .pitch(plan.pitch)
            .bearing(plan.bearing)
            .padding(
                when (plan.padding) {
                    FramePadding.NONE -> null
                    FramePadding.SESSION -> EdgeInsets(session.topPad, session.leftPad, session.bottomPad, session.rightPad)
                    // The first-person camera is centred on its lead point, like the flights.
                    FramePadding.FPS, FramePadding.ZERO -> EdgeInsets(0.0, 0.0, 0.0, 0.0)
                },
            )
            .build()
        is FrameCameraPlan.PitchOnly -> CameraOptions.Builder().pitch(plan.pitch).build()
        is FrameCameraPlan.FollowTrack -> CameraOptions.Builder()
            .center(Point.fromLngLat(plan.lng, plan.lat))
            .bearing(plan.bearing)
            .pitch(plan.pitch)
            .build()
    }
    mapView.mapboxMap.setCamera(options)
}
