/*
 * Builds the camera-based guidance screen: a live camera preview, a darkening gradient, marker and
 * walking-figure overlays, a proximity flash, and a HUD with route, compass, status and alert
 * toggles. The position fix and targets go three ways: through ArCamCourse into the HUD state,
 * through buildArCamSceneTargets into the markers, and through ArCamGuidance.nearest and
 * proximityPlan into sound, vibration and glow signals. Each proximity plan's active flag is
 * written back into state and fed into the next plan. Camera callbacks post their results (error,
 * first frame, field of view, lens info) into Compose state, which the HUD and marker overlay
 * read. The preview, overlays, HUD and collect button appear only after camera permission is
 * granted; until then a permission card asks for it.
 */
package app.valrodex.app.ui.arcam

import android.Manifest
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import app.valrodex.app.R
import app.valrodex.app.ui.common.safeStatusBarPadding
import app.valrodex.app.ui.settings.AppPrefs
import app.valrodex.app.ui.settings.arAlertToggled
import app.valrodex.ar.body.ArBodyOverlay
import app.valrodex.ar.body.rememberArWalk
import app.valrodex.ar.body.rememberFootstepPlayer
import app.valrodex.ar.compass.ArCompass
import app.valrodex.ar.proximity.ArProximityFlash
import app.valrodex.ar.proximity.ArProximityMath
import app.valrodex.ar.proximity.ArProximityPulse
import app.valrodex.ar.proximity.ArProximitySound
import app.valrodex.ar.proximity.tint
import app.valrodex.ar.proximity.rememberProximitySignals
import app.valrodex.ar.proximity.rememberSteadyGlow
import app.valrodex.ar.ui.ArQualityChip
import app.valrodex.ar.ui.ArQualityChips
import app.valrodex.ar.ui.ArVpsState
import app.valrodex.ar.ui.IconTile
import app.valrodex.ar.ui.arHeadingChip
import app.valrodex.ar.ui.arVpsChip
import app.valrodex.core.character.BlockyCharacterTexture
import app.valrodex.core.model.CharacterAppearance
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState

/**
 * Screen entry point. It takes the latest fix and targets from the caller, and collection works
 * only when both [target] has an id and [onSelectTarget] is given. The layers inside the Box are
 * drawn in declaration order, so each later child sits on top of the earlier ones.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun ArCamScreen(
    fix: ArCamFix?,
    targets: List<ArCamTarget>,
    routeName: String?,
    appearance: CharacterAppearance,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    routeDataHint: ArCamRouteDataHint = ArCamRouteDataHint.NONE,
    /** Target offered for collection; its id is passed to [onSelectTarget]. */
    target: ArCamTarget? = null,
    /** Fired when the user taps “Collect” for the current [target]. */
    onSelectTarget: ((String) -> Unit)? = null,
    gpsChip: ArQualityChip,
) {
    // The permission status is read again on every recomposition, so granting it swaps the
    // permission card for the camera layers. It also gates sound and vibration.
    val cameraPermission = rememberPermissionState(Manifest.permission.CAMERA)
    // The course object lives as long as the composition, while the HUD state is recomputed only
    // when the fix or the target list changes.
    val course = remember { ArCamCourse() }
    val hud = remember(fix, targets) { course.hud(fix, targets) }
    // Set from preview callbacks. The bottom card gives an error priority over a ready camera.
    var cameraError by remember { mutableStateOf(false) }
    var cameraReady by remember { mutableStateOf(false) }
    val arOrientation = rememberArCamOrientation()
    // Starting vertical field of view for the marker projection, used until the preview reports
    // the real value through onPreviewStarted.
    var cameraPreviewFov by remember { mutableStateOf(65.0) }
    val sceneTargets = remember(fix, targets) { buildArCamSceneTargets(fix, targets) }
    // Leg colours for the walking figure, taken from the user's character.
    val legPalette = remember(appearance) { BlockyCharacterTexture.legPalette(appearance) }
    // Both preferences are read during composition. The HUD toggles write the flipped values back
    // through AppPrefs.
    val soundOn = AppPrefs.arSoundEnabled
    val vibrationOn = AppPrefs.arVibrationEnabled
    val footstep = rememberFootstepPlayer(enabled = soundOn)
    // The speed provider is rebuilt when the fix changes. It returns 0 when there is no fix or the
    // fix has no speed.
    val walk = rememberArWalk(
        speed = remember(fix) { { fix?.speedMps?.toFloat() ?: 0f } },
        onSteps = footstep,
    )
    // The walking figure counts as visible once the phone is pitched down far enough.
    val headDown by remember { derivedStateOf { walk.pitch >= 31.0 } }

    // Camera lens: start on the widest lens, with a toggle to the main lens;
    // [dualLens] comes from the preview's lens info and gates the toggle.
    var lensMode by remember { mutableStateOf(ArCamLens.Mode.WIDEST) }
    // Stays false until the preview reports lens info, so the lens label is hidden until then.
    var dualLens by remember { mutableStateOf(false) }

    // The result pairs the nearest target (first) with its sound kind (second), or is null when
    // nothing qualifies.
    val nearest = remember(fix, targets) { ArCamGuidance.nearest(fix, targets, 100.0) }
    // Last proximity state, fed back into the next plan.
    var proximityWasActive by remember { mutableStateOf(false) }
    // The plan is keyed on the previous active flag as well. When the plan's active flag flips,
    // the effect below stores it, and the changed key makes the plan recompute once with the new
    // value. For example, with wasActive false a plan returns active true; the effect then sets
    // wasActive true, and the plan is rebuilt with true.
    val proximity = remember(fix, nearest, hud.courseDeg, proximityWasActive) {
        proximityPlan(fix, nearest?.first, hud.courseDeg, proximityWasActive)
    }
    // The effect runs after composition on first entry and again whenever the active flag changes.
    LaunchedEffect(proximity.active) { proximityWasActive = proximity.active }
    // Falls back to the FIND sound when no nearest target exists.
    val signal = nearest?.second ?: ArProximitySound.FIND
    // Sound and vibration each need both their preference and the camera permission.
    val signals = rememberProximitySignals(
        proximity,
        signal,
        soundOn && cameraPermission.status.isGranted,
        vibrationOn && cameraPermission.status.isGranted,
    )
    val glow = rememberSteadyGlow(proximity.relativeAngleDeg, null, signals)
    val hubAccent = signal.tint

    Box(modifier = modifier.fillMaxSize().background(Color.Black)) {
        if (cameraPermission.status.isGranted) {
            // The factory runs once per view. Each callback goes through View.post, so the state
            // writes happen on the view's UI thread. The update block pushes lensMode into the
            // preview whenever it changes, and onRelease frees the camera when the view leaves
            // composition.
            AndroidView(
                factory = { factoryContext ->
                    ArCamCameraPreview(factoryContext).apply {
                        onError = { post { cameraError = true } }
                        onFirstFrame = { post { cameraReady = true } }
                        onPreviewStarted = { fov -> post { cameraPreviewFov = fov } }
                        onLensInfo = { dual -> post { dualLens = dual } }
                        start()
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { it.lensMode = lensMode },
                onRelease = { it.release() },
            )
        }
        // Shades the top and bottom edges with translucent black, fading to fully clear 62% of the
        // way down, under the overlays and HUD.
        Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(
                0f to Color(0xCC000000),
                0.28f to Color(0x22000000),
                0.62f to Color.Transparent,
                1f to Color(0xCC000000),
            )))
        if (cameraPermission.status.isGranted) {
            ArCamMarkersOverlay(
                targets = sceneTargets,
                rotation = arOrientation,
                verticalFovDeg = cameraPreviewFov,
                modifier = Modifier.fillMaxSize(),
            )
        }
        if (cameraPermission.status.isGranted) {
            ArBodyOverlay(
                palette = legPalette,
                walk = walk,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The flash is drawn whether or not permission is granted. Its level is passed as a
        // lambda, so reading it is left to the flash itself.
        ArProximityFlash(
            { glow.level },
            glow.relativeAngleDeg,
            hubAccent,
            Modifier.fillMaxSize(),
            glow.elevationDeg,
        )
        if (!cameraPermission.status.isGranted) {
            ArCamPermissionCard(
                onRequest = { cameraPermission.launchPermissionRequest() },
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
            )
        } else {
            // The HUD needs the permission, because the card takes its place otherwise. Each
            // toggle writes the flipped preference, and the lens toggle swaps between WIDEST and
            // MAIN.
            ArCamHud(
                hud = hud,
                routeName = routeName,
                routeDataHint = routeDataHint,
                cameraError = cameraError,
                cameraReady = cameraReady,
                bodyVisible = headDown,
                soundOn = soundOn,
                onSoundToggle = { AppPrefs.updateArSoundEnabled(arAlertToggled(soundOn)) },
                vibrationOn = vibrationOn,
                onVibrationToggle = { AppPrefs.updateArVibrationEnabled(arAlertToggled(vibrationOn)) },
                dualLens = dualLens,
                lensWide = lensMode == ArCamLens.Mode.WIDEST,
                onLensToggle = {
                    lensMode = if (lensMode == ArCamLens.Mode.WIDEST) {
                        ArCamLens.Mode.MAIN
                    } else {
                        ArCamLens.Mode.WIDEST
                    }
                },
                gpsChip = gpsChip,
                onClose = onClose,
            )
        }
        // Collect button for the selected target, above the bottom card.
        target?.id?.let { currentTarget ->
            if (onSelectTarget != null && cameraPermission.status.isGranted) {
                // The 92dp bottom padding lifts the pill above the HUD's bottom card. Tapping it
                // passes the target id to the callback.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .safeStatusBarPadding(6.dp, 2.dp)
                        .padding(bottom = 92.dp)
                        .clip(RoundedCornerShape(26.dp))
                        .background(ArProximitySound.FIND.tint.copy(alpha = 0.94f))
                        .clickable { onSelectTarget(currentTarget) }
                        .padding(horizontal = 22.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.arcam_collect),
                        color = Color.Black,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        // Declared last, so the close button sits above every layer. The HUD's 56dp end padding
        // leaves room for it.
        IconButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .safeStatusBarPadding(6.dp, 2.dp)
                .padding(8.dp),
        ) {
            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.arcam_close), tint = Color.White)
        }
    }
}

/**
 * Proximity pulse toward [target]: the distance from [fix], plus the bearing
 * relative to [courseDeg] when the course is finite.
 */
private fun proximityPlan(fix: ArCamFix?, target: ArCamTarget?, courseDeg: Double?, wasActive: Boolean): ArProximityPulse {
    // With no fix or no target, the plan gets no distance and no angle but still receives the
    // previous active flag.
    if (fix == null || target == null) return ArProximityMath.plan(null, null, wasActive)
    val distanceM = ArCamMath.distanceMeters(fix.lat, fix.lng, target.lat, target.lng)
    val bearingDeg = ArCamMath.initialBearingDeg(fix.lat, fix.lng, target.lat, target.lng)
    // A null or non-finite course (NaN or infinity) gives no relative angle, so only the distance
    // reaches the plan.
    val relativeAngleDeg = courseDeg?.takeIf(Double::isFinite)
        ?.let { ArCamMath.relativeAngleDeg(bearingDeg, it) }
    return ArProximityMath.plan(distanceM, relativeAngleDeg, wasActive)
}

/**
 * Lays out a top row (title, route, toggles, lens, compass, course), quality chips, the centre
 * guidance block and a bottom message card. It only reads state; every change goes back through
 * the callbacks.
 */
@Composable
private fun ArCamHud(
    hud: ArCamHudState,
    routeName: String?,
    routeDataHint: ArCamRouteDataHint,
    cameraError: Boolean,
    cameraReady: Boolean,
    bodyVisible: Boolean,
    soundOn: Boolean,
    onSoundToggle: () -> Unit,
    vibrationOn: Boolean,
    onVibrationToggle: () -> Unit,
    dualLens: Boolean,
    lensWide: Boolean,
    onLensToggle: () -> Unit,
    gpsChip: ArQualityChip,
    onClose: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize().safeStatusBarPadding(6.dp, 2.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 56.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.arcam_title), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(hud.routeHint(routeName), color = Color(0xCCFFFFFF), fontSize = 12.sp)
            }
            // The label and icon follow the current state, and the tap flips it through the
            // caller.
            IconTile(stringResource(if (soundOn) R.string.arcam_sound_on else R.string.arcam_sound_off), painterResource(if (soundOn) app.valrodex.ar.R.drawable.ic_tile_sound else app.valrodex.ar.R.drawable.ic_tile_sound_off), onClick = onSoundToggle)
            IconTile(stringResource(if (vibrationOn) R.string.arcam_vibration_on else R.string.arcam_vibration_off), painterResource(if (vibrationOn) app.valrodex.ar.R.drawable.ic_tile_vibration else app.valrodex.ar.R.drawable.ic_tile_vibration_off), onClick = onVibrationToggle)
            // The label names the current lens and is dimmed while the main lens is active.
            // Tapping it toggles the lens.
            if (dualLens) {
                val mode = if (lensWide) ArCamLens.Mode.WIDEST else ArCamLens.Mode.MAIN
                Text(
                    ArCamLens.label(mode),
                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable { onLensToggle() }.padding(horizontal = 6.dp, vertical = 4.dp),
                    color = if (lensWide) Color.White else Color(0x80FFFFFF),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The compass appears only when a course is known. The target bearing needle is
            // optional.
            hud.courseDeg?.let { courseDeg ->
                ArCompass(courseDeg, Modifier.size(52.dp), hud.target?.bearingDeg)
            }
            Spacer(Modifier.width(8.dp))
            Text(hud.courseLabel, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // The VPS chip is always reported as unavailable, and the heading chip gets no accuracy
        // value.
        val vpsChip = arVpsChip(ArVpsState.UNAVAILABLE)
        val headingChip = arHeadingChip(headingDeg = hud.courseDeg, accuracyDeg = null)
        ArQualityChips(
            gps = gpsChip,
            vps = vpsChip,
            heading = headingChip,
            labels = arCamQualityLabels(),
            modifier = Modifier.padding(start = 16.dp, top = 8.dp),
        )
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                hud.target?.let { target ->
                    ArCamArrow(degrees = target.relativeDeg, color = if (target.behind) ArCamColors.BEHIND else if (hud.status == ArCamStatus.NAVIGATING) ArCamColors.ARROW else ArCamColors.IDLE, modifier = Modifier.size(96.dp, 96.dp))
                    Spacer(Modifier.height(6.dp))
                    Text(target.distanceLabel, color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                    Text(target.target.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                    Text("${targetLabel(target.target.kind)} \u00b7 ${stringResource(R.string.arcam_distance_away, target.distanceLabel)}", color = Color(0xCCFFFFFF), fontSize = 12.sp)
                }
                // statusText maps NAVIGATING to the "behind" message, so during navigation the
                // chip shows only when the target is behind.
                if (hud.status != ArCamStatus.NAVIGATING || hud.target?.behind == true) {
                    Spacer(Modifier.height(12.dp))
                    ArCamStatusChip(text = statusText(hud), behind = hud.target?.behind == true)
                }
            }
        }
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            shape = RoundedCornerShape(14.dp),
            color = Color(0x99000000),
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                // The message priority runs error first, then a ready camera, then the starting
                // message.
                when {
                    cameraError -> Text(stringResource(R.string.arcam_camera_error), color = ArCamColors.BEHIND, fontSize = 13.sp)
                    cameraReady -> Text(stringResource(R.string.arcam_hint), color = Color(0xE6FFFFFF), fontSize = 13.sp)
                    else -> Text(stringResource(R.string.arcam_camera_starting), color = Color(0xE6FFFFFF), fontSize = 13.sp)
                }
                val name = routeName
                if (!name.isNullOrBlank()) {
                    Text(stringResource(R.string.arcam_hint_route, name), modifier = Modifier.padding(top = 6.dp), color = Color(0x99FFFFFF), fontSize = 12.sp)
                } else {
                    Text(stringResource(R.string.arcam_hint_no_route), modifier = Modifier.padding(top = 6.dp), color = Color(0x99FFFFFF), fontSize = 12.sp)
                }
                // Adds an extra warning line only for the EMPTY and FAILED route data states.
                when (routeDataHint) {
                    ArCamRouteDataHint.EMPTY -> Text(stringResource(R.string.arcam_routes_empty), modifier = Modifier.padding(top = 6.dp), color = ArCamColors.BEHIND, fontSize = 12.sp)
                    ArCamRouteDataHint.FAILED -> Text(stringResource(R.string.arcam_routes_failed), modifier = Modifier.padding(top = 6.dp), color = ArCamColors.BEHIND, fontSize = 12.sp)
                    ArCamRouteDataHint.NONE -> Unit
                }
                // Walking-figure hint: only when the camera runs and the figure isn't visible.
                if (!cameraError && cameraReady && !bodyVisible) {
                    Text(stringResource(R.string.arcam_hint_body), modifier = Modifier.padding(top = 6.dp), color = Color(0x99FFFFFF), fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Returns an em dash for a null or blank route name, otherwise the name itself.
 */
private fun ArCamHudState.routeHint(routeName: String?): String =
    if (routeName.isNullOrBlank()) "\u2014" else routeName

@Composable
private fun targetLabel(kind: ArCamTargetKind): String = stringResource(when (kind) {
    ArCamTargetKind.NEXT_STOP -> R.string.arcam_target_next_stop
    ArCamTargetKind.ROUTE_STOP -> R.string.arcam_target_route_stop
    ArCamTargetKind.ROUTE_START -> R.string.arcam_target_route_start
    ArCamTargetKind.FIND -> R.string.arcam_target_find
    ArCamTargetKind.POINT -> R.string.arcam_target_point
})

@Composable
private fun statusText(hud: ArCamHudState): String = when (hud.status) {
    ArCamStatus.NO_POSITION -> stringResource(R.string.arcam_no_position)
    ArCamStatus.NO_COURSE -> stringResource(R.string.arcam_no_course)
    ArCamStatus.NO_TARGET -> stringResource(R.string.arcam_no_target)
    ArCamStatus.NAVIGATING -> stringResource(R.string.arcam_behind)
}

@Composable
private fun ArCamArrow(degrees: Double?, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.rotate((degrees ?: 0.0).toFloat())) {
        val w = size.width
        val h = size.height
        val path = Path().apply {
            moveTo(w * 0.50f, 0f)
            lineTo(w * 0.92f, h * 0.58f)
            lineTo(w * 0.50f, h * 0.42f)
            lineTo(w * 0.08f, h * 0.58f)
            close()
        }
        drawPath(path, color)
    }
}

@Composable
private fun ArCamStatusChip(text: String, behind: Boolean) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = if (behind) ArCamColors.BEHIND_SOFT else Color(0xCC000000),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun ArCamPermissionCard(onRequest: () -> Unit, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(18.dp), color = Color(0xE6000000)) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.arcam_camera_permission_title), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.arcam_camera_permission_body), color = Color(0xE6FFFFFF), fontSize = 14.sp)
            Button(onClick = onRequest, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.arcam_camera_permission_button))
            }
            Text(stringResource(R.string.arcam_camera_permission_settings), color = Color(0x99FFFFFF), fontSize = 12.sp)
        }
    }
}
