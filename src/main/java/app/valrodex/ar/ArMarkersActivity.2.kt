package app.valrodex.ar

import android.os.SystemClock
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.systemBarsIgnoringVisibility
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.valrodex.ar.body.ArBodyOverlay
import app.valrodex.ar.body.ArLegsAnchor
import app.valrodex.ar.body.ArWalkSpeed
import app.valrodex.ar.body.rememberArWalk
import app.valrodex.ar.body.rememberFootstepPlayer
import app.valrodex.ar.compass.ArCompassMath
import app.valrodex.ar.compass.rememberDeviceHeadingDeg
import app.valrodex.ar.proximity.ArGlowDebug
import app.valrodex.ar.proximity.ArGlowMath
import app.valrodex.ar.proximity.ArProximityFlash
import app.valrodex.ar.proximity.ArProximityPulse
import app.valrodex.ar.proximity.ArProximitySound
import app.valrodex.ar.proximity.ArProximityVibrationGate
import app.valrodex.ar.proximity.deviceHasVibrator
import app.valrodex.ar.proximity.rememberProximitySignals
import app.valrodex.ar.proximity.rememberSteadyGlow
import app.valrodex.ar.ui.AlertPillTile
import app.valrodex.ar.ui.ArMiniMap
import app.valrodex.ar.ui.ArMiniMapStyle
import app.valrodex.ar.ui.ArQualityChipStyle
import app.valrodex.ar.ui.ArQualityChips
import app.valrodex.ar.ui.ArVpsState
import app.valrodex.ar.ui.CompassTile
import app.valrodex.ar.ui.IconTile
import app.valrodex.ar.ui.IconTileColumn
import app.valrodex.ar.ui.IconTileStyle
import app.valrodex.ar.ui.arGpsChip
import app.valrodex.ar.ui.arHeadingChip
import app.valrodex.ar.ui.arHudInsets
import app.valrodex.ar.ui.arVpsChip
import app.valrodex.ar.ui.gpsTrackingLevel
import app.valrodex.ar.ui.yawTrackingLevel
import app.valrodex.core.character.BlockyCharacterTexture
import app.valrodex.core.character.FirstPersonLegs
import app.valrodex.core.model.CharacterAppearance
import com.google.ar.core.Anchor
import com.google.ar.core.Config
import com.google.ar.core.TrackingState
import io.github.sceneview.ar.ARScene
import io.github.sceneview.rememberEngine
import io.github.sceneview.rememberEnvironmentLoader
import io.github.sceneview.rememberModelLoader
import io.github.sceneview.rememberNodes
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Full-screen AR view of the markers. Without permissions it shows only a request prompt and an
 * exit button. Every exit path calls cleanupBeforeExit before its callback.
 */
@Composable
private fun ArMarkersScreen(
    markers: List<ArMarkerRequest>,
    radiusMeters: Double,
    legPalette: BlockyCharacterTexture.LegPalette,
    appearance: CharacterAppearance,
    permissionsGranted: Boolean,
    alertsExpanded: Boolean,
    onAlertsExpandedChange: (Boolean) -> Unit,
    miniMapExpanded: Boolean,
    onMiniMapExpandedChange: (Boolean) -> Unit,
    soundOn: Boolean,
    onSoundOnChange: (Boolean) -> Unit,
    vibrationOn: Boolean,
    onVibrationOnChange: (Boolean) -> Unit,
    onClose: () -> Unit,
    onOpenMarker: (String) -> Unit,
    onRequestPermissions: () -> Unit,
    exitFacts: () -> ArExitFacts,
) {
    val context = LocalContext.current
    var statusText by remember { mutableStateOf("Uruchamiam AR…") }
    var statusHint by remember { mutableStateOf<String?>(null) }
    var sessionError by remember { mutableStateOf<String?>(null) }
    var closing by remember { mutableStateOf(false) }
    var gpsAccuracyM by remember { mutableStateOf<Double?>(null) }
    var headingAccuracyDeg by remember { mutableStateOf<Double?>(null) }
    var earthTracking by remember { mutableStateOf(false) }
    var earthLine by remember { mutableStateOf("Earth: —") }
    var vpsState by remember { mutableStateOf(ArVpsState.UNCHECKED) }
    var vpsMessage by remember { mutableStateOf<String?>(null) }
    var cameraLine by remember { mutableStateOf("kamera: —") }
    var debugOpen by remember { mutableStateOf(false) }
    var proximityPulse by remember { mutableStateOf(ArProximityPulse.Silent) }
    var proximitySound by remember { mutableStateOf(ArProximitySound.FIND) }
    var anchorsRequested by remember { mutableStateOf(false) }
    val alertsDismissSource = remember { MutableInteractionSource() }
    var vpsCheckStarted by remember { mutableStateOf(false) }
    var failedModels by remember { mutableStateOf(0) }
    var loadedModels by remember { mutableStateOf(0) }
    var terrainAnchors by remember { mutableStateOf(0) }
    var wgsAnchors by remember { mutableStateOf(0) }
    var failedAnchors by remember { mutableStateOf(0) }
    var markersInRadius by remember { mutableStateOf(0) }
    var statusTitle by remember { mutableStateOf<String?>(null) }
    var targetTitle by remember { mutableStateOf<String?>(null) }
    var targetDistanceM by remember { mutableStateOf<Double?>(null) }
    var arHeadingDeg by remember { mutableStateOf<Double?>(null) }
    var userLatLng by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var courseTrack by remember { mutableStateOf<ArMiniMapStyle.CourseTrack?>(null) }
    var gpsCourseDeg by remember { mutableStateOf<Double?>(null) }
    var tappedTargetId by remember { mutableStateOf<String?>(null) }
    var mapTargetDistanceM by remember { mutableStateOf<Double?>(null) }
    var nearestTargetId by remember { mutableStateOf<String?>(null) }
    val deviceHeading = rememberDeviceHeadingDeg()
    // Kierunek z AR, gdy jest wystarczająco dokładny; inaczej z czujnika urządzenia.
    val compassHeading: Double? =
        if (ArCompassMath.headingUsable(arHeadingDeg, headingAccuracyDeg)) arHeadingDeg else deviceHeading.value
    var targetBearingDeg by remember { mutableStateOf<Double?>(null) }
    var signalBearing by remember { mutableStateOf<Double?>(null) }
    var openableMarkerId by remember { mutableStateOf<String?>(null) }
    val vibrationAvailable = remember(context) { deviceHasVibrator(context) }
    // Sound plays only while the toggle is on and permissions are granted. Vibration also goes
    // through ArProximityVibrationGate, which combines the toggle, the hardware check and
    // permissions.
    val proximitySignal = rememberProximitySignals(
        proximityPulse,
        proximitySound,
        soundOn && permissionsGranted,
        ArProximityVibrationGate.signalsEnabled(vibrationOn, vibrationAvailable, permissionsGranted),
    )
    var glowTestStep by remember { mutableStateOf(-1) }
    var glowTestStartedMs by remember { mutableStateOf(0L) }
    var glowTestLevel by remember { mutableFloatStateOf(0f) }
    var glowTestNudge by remember { mutableStateOf(0) }
    // Null while no glow test runs, because the step is -1 when idle.
    val glowTestAngle: Double? = if (glowTestStep >= 0) {
        ArGlowDebug.nudge(ArGlowDebug.angleDeg(glowTestStep), glowTestNudge)
    } else {
        null
    }
    // Podgląd testu poświaty: jasność wygasa z czasem, potem krok wraca do -1.
    LaunchedEffect(glowTestStep, glowTestStartedMs) {
        if (glowTestStep < 0) {
            glowTestLevel = 0f
            return@LaunchedEffect
        }
        // Samples every 40 ms, about 25 updates per second, until levelAt reaches zero.
        while (isActive) {
            val level = ArGlowDebug.levelAt(SystemClock.elapsedRealtime() - glowTestStartedMs)
            if (level <= 0f) {
                glowTestLevel = 0f
                // Setting the step back to -1 changes a key, so the effect relaunches and takes
                // the early-return branch above.
                glowTestStep = -1
                break
            }
            glowTestLevel = level
            delay(40)
        }
    }
    val steadyGlow = rememberSteadyGlow(
        proximityPulse.relativeAngleDeg,
        proximityPulse.relativeElevationDeg,
        proximitySignal,
    )
    // During a glow test the level is the max of both sources, so a live proximity glow is never
    // dimmed by the preview.
    val glowTestActive = glowTestLevel > 0f
    val glowLevel = if (glowTestActive) max(steadyGlow.level, glowTestLevel) else steadyGlow.level
    val glowAngleDeg: Double? = if (glowTestActive) glowTestAngle else steadyGlow.relativeAngleDeg
    // Test steps carry only an angle, so elevation is null while the preview is shown.
    val glowElevationDeg: Double? = if (glowTestActive) null else steadyGlow.elevationDeg
    val playFootstep = rememberFootstepPlayer(soundOn)
    var buildingsInGeometry by remember { mutableStateOf(0) }
    var geometryTriangles by remember { mutableStateOf(0) }
    var geometryReady by remember { mutableStateOf(false) }
    var hiddenMarkers by remember { mutableStateOf(0) }
    var testedMarkers by remember { mutableStateOf(0) }
    val walkSpeed = remember { ArWalkSpeed() }
    var walkStride by remember { mutableFloatStateOf(0f) }
    var lastStepMs by remember { mutableStateOf(0L) }
    val upVector = remember { FloatArray(3) }
    val legsAnchor = remember { ArLegsAnchor() }
    var legPlacement by remember { mutableStateOf(FirstPersonLegs.Placement.NONE) }
    val viewMatrix = remember { FloatArray(16) }
    var legsCycleDebug by remember { mutableStateOf(false) }
    // Passed as lambdas so the walk reads the current stride and debug flag when it runs, not the
    // values from this composition.
    val walk = rememberArWalk({ walkStride }, playFootstep, { legsCycleDebug })
    val engine = rememberEngine()
    val modelLoader = rememberModelLoader(engine)
    val childNodes = rememberNodes()
    val environmentLoader = rememberEnvironmentLoader(engine)
    val frameHolder = rememberArFrameHolder()
    val tracking = rememberArMarkerTracking()
    val occlusion = rememberArOcclusion()
    val placedIds = remember { mutableStateListOf<String>() }
    val attachedAnchors = remember { mutableStateListOf<Anchor>() }
    val desiredIds = remember { mutableStateListOf<String>() }
    // Rebuilt only when a different markers list is passed in.
    val markersById = remember(markers) { markers.associateBy { it.id } }
    val targetId = ArMiniMapStyle.effectiveTargetId(tappedTargetId, nearestTargetId)
    val targetVariant = targetId?.let { markersById[it]?.variant }
    var vpsCheckLat by remember { mutableStateOf(Double.NaN) }
    var vpsCheckLng by remember { mutableStateOf(Double.NaN) }
    var vpsCheckAtMs by remember { mutableStateOf(0L) }
    var vpsRequestPending by remember { mutableStateOf(false) }
    var vpsRequestedAtMs by remember { mutableStateOf(0L) }
    var gpsFresh by remember { mutableStateOf(true) }
    var lastGpsFixMs by remember { mutableStateOf(0L) }

    // Idempotent: back, the map tile, Open, Close and ON_DESTROY can all reach it, but only the
    // first call does any work.
    fun cleanupBeforeExit() {
        if (closing) return
        // Set before anything is cleared so onSessionUpdated stops writing state during and after
        // teardown.
        closing = true
        childNodes.clear()
        // Each detach is wrapped on its own, so one anchor that throws does not stop the others
        // from being detached or the list from being cleared.
        attachedAnchors.forEach { runCatching { it.detach() } }
        attachedAnchors.clear()
        desiredIds.clear()
        placedIds.clear()
        hiddenMarkers = 0
        testedMarkers = 0
        buildingsInGeometry = 0
        geometryTriangles = 0
        loadedModels = 0
        terrainAnchors = 0
        wgsAnchors = 0
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // No ARScene is created until permissions are granted, so no AR session starts before
        // that.
        if (permissionsGranted) {
            val environment = rememberArLightingEnvironment(engine, environmentLoader)
            ARScene(
                modifier = Modifier.fillMaxSize(),
                engine = engine,
                modelLoader = modelLoader,
                environmentLoader = environmentLoader,
                sessionConfiguration = { session, config ->
                    if (session.isGeospatialModeSupported(Config.GeospatialMode.ENABLED)) {
                        config.geospatialMode = Config.GeospatialMode.ENABLED
                    }
                    val size = session.cameraConfig.imageSize
                    cameraLine = "kamera: ${size.width}×${size.height}"
                },
                planeRenderer = false,
                environment = environment,
                childNodes = childNodes,
                onSessionFailed = { exception ->
                    Log.e("ArMarkers", "Sesja AR nie wstała", exception)
                    sessionError = exception.message ?: exception.javaClass.simpleName
                    statusText = "Sesja AR nie wystartowała: $sessionError"
                    statusHint =
                        "Sprawdź, czy ARCore (Usługi Google Play dla AR) jest zainstalowane i czy aplikacja ma klucz ARCore API."
                },
                onSessionUpdated = { session, frame ->
                    if (!closing) {
                        val earth = session.earth
                        // A null Earth counts as not tracking.
                        earthTracking = earth?.trackingState == TrackingState.TRACKING
                        earthLine = "Earth: ${earth?.trackingState ?: "—"}"
                        // Pose values are taken only while Earth is TRACKING. When tracking is
                        // lost, the last position, accuracy and heading stay as they were.
                        if (earth != null && earthTracking) {
                            val pose = earth.cameraGeospatialPose
                            userLatLng = pose.latitude to pose.longitude
                            gpsAccuracyM = pose.horizontalAccuracy
                            headingAccuracyDeg = pose.headingAccuracy
                            arHeadingDeg = pose.heading
                        }
                    }
                },
            )
            ArBodyOverlay(legPalette, walk, { legPlacement }, Modifier.fillMaxSize())
            // A null variant is passed during the glow test, so the preview uses the default beam
            // colour instead of the target's.
            val beamColor = Color(ArMiniMapStyle.beamColorArgb(if (glowTestActive) null else targetVariant))
            ArProximityFlash({ glowLevel }, glowAngleDeg, beamColor, Modifier.fillMaxSize(), glowElevationDeg)
        } else {
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Do trybu AR potrzebuję kamery i lokalizacji.",
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(12.dp))
                Button(onClick = onRequestPermissions) {
                    Text("Nadaj uprawnienia")
                }
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedButton(
                    onClick = {
                        cleanupBeforeExit()
                        onClose()
                    }
                ) {
                    Text("Zakończ")
                }
            }
        }

        BackHandler {
            cleanupBeforeExit()
            onClose()
        }

        val lifecycleOwner = LocalLifecycleOwner.current
        // The observer is registered once per lifecycleOwner. This keeps it reading the current
        // closing value instead of the value captured when it was added.
        val latestClosing by rememberUpdatedState(closing)
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY && !latestClosing) {
                    // Logged before cleanupBeforeExit runs.
                    Log.i("ArMarkers", exitFacts().toString())
                    cleanupBeforeExit()
                    onClose()
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
            }
        }

        val gpsLevel = gpsTrackingLevel(gpsAccuracyM)
        val headingLevel = yawTrackingLevel(headingAccuracyDeg)

        // The HUD needs both a running session and granted permissions.
        if (sessionError == null && permissionsGranted) {
            if (alertsExpanded) {
                // Dotknięcie poza panelem alertów zwija go.
                Box(
                    modifier = Modifier.fillMaxSize().clickable(
                        interactionSource = alertsDismissSource,
                        indication = null,
                        onClick = { onAlertsExpandedChange(false) }
                    )
                )
            }
            // Scoped to this branch, so the 1.5 s grace restarts whenever the HUD leaves and
            // re-enters composition.
            var vpsScanningGracePassed by remember { mutableStateOf(false) }
            LaunchedEffect(Unit) {
                delay(1500)
                vpsScanningGracePassed = true
            }
            ArQualityChips(
                arGpsChip(gpsAccuracyM, permissionsGranted, gpsFresh),
                arVpsChip(vpsState),
                arHeadingChip(compassHeading, headingAccuracyDeg),
                Modifier
                    .align(Alignment.TopStart)
                    .windowInsetsPadding(arHudInsets())
                    .padding(start = ArQualityChipStyle.EdgeGap, top = ArQualityChipStyle.EdgeGap),
                scanningGracePassed = vpsScanningGracePassed,
            )

            // The mini map appears only after the first geospatial fix.
            userLatLng?.let { (lat, lng) ->
                val headingDeg = courseTrack?.courseDeg ?: gpsCourseDeg
                ArMiniMap(
                    lat,
                    lng,
                    markers,
                    radiusMeters,
                    miniMapExpanded,
                    onMiniMapExpandedChange,
                    ArMiniMapStyle.effectiveTargetId(tappedTargetId, nearestTargetId),
                    { tappedTargetId = it },
                    { glowLevel },
                    headingDeg,
                    appearance,
                    walk.striding,
                    Modifier
                        .align(Alignment.BottomStart)
                        .windowInsetsPadding(
                            WindowInsets.systemBarsIgnoringVisibility.union(WindowInsets.displayCutout)
                        )
                        .padding(
                            start = ArMiniMapStyle.Inset,
                            end = ArMiniMapStyle.Inset,
                            bottom = ArMiniMapStyle.BottomOffset
                        ),
                    !alertsExpanded,
                )
            }

            IconTileColumn(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .windowInsetsPadding(WindowInsets.systemBarsIgnoringVisibility.union(WindowInsets.displayCutout))
                    .padding(IconTileStyle.stackPadding(0.dp, 0.dp))
            ) {
                compassHeading?.let { heading ->
                    CompassTile(
                        heading,
                        signalBearing,
                        "Kompas: " + ArCompassMath.hudLine(heading, signalBearing)
                    )
                }
                IconTile(
                    "Wróć na mapę",
                    painterResource(R.drawable.ic_tile_map),
                    onClick = {
                        cleanupBeforeExit()
                        onClose()
                    }
                )
                // The tile reflects the toggle and hardware only. The actual vibration signal also
                // requires permissions (see proximitySignal).
                AlertPillTile(
                    ArProximityVibrationGate.tileOn(vibrationOn, vibrationAvailable),
                    soundOn,
                    alertsExpanded,
                    onAlertsExpandedChange,
                    { onVibrationOnChange(!vibrationOn) },
                    { onSoundOnChange(!soundOn) },
                )
            }
        }

        if (debugOpen && sessionError == null && permissionsGranted) {
            Column(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .safeDrawingPadding()
                    .padding(start = 10.dp, top = ArQualityChipStyle.DebugOffset)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 8.dp, vertical = 6.dp)
            ) {
                val debugText = buildString {
                    appendLine(earthLine)
                    // Unknown accuracies print as "—" instead of a number.
                    val gpsText = gpsAccuracyM?.roundToInt() ?: "—"
                    val headingText = headingAccuracyDeg?.roundToInt() ?: "—"
                    appendLine(
                        "GPS ±$gpsText m (${IconTileStyle.levelLabelPl(gpsLevel)}), kierunek ±$headingText° (${IconTileStyle.levelLabelPl(headingLevel)})"
                    )
                    appendLine(vpsDebugLine(vpsState, vpsMessage))
                    appendLine(cameraLine)
                    appendLine(ArMarkerScene.radiusLine(radiusMeters, markersInRadius))
                    compassHeading?.let { appendLine(ArCompassMath.hudLine(it, signalBearing)) }
                    appendLine(ArMarkerScene.sceneLine(childNodes.size, placedIds.size, desiredIds.size))
                    appendLine(ArMarkerScene.anchorLine(terrainAnchors, wgsAnchors, failedAnchors))
                    appendLine(ArMarkerScene.modelLine(loadedModels, failedModels))
                    val signalLine = if (proximityPulse.active) {
                        val angle = proximityPulse.relativeAngleDeg?.roundToInt() ?: "—"
                        val elevation = proximityPulse.relativeElevationDeg?.roundToInt() ?: "—"
                        // String.format uses the default locale, so the separator follows the
                        // device setting, for example "0,50" in Polish.
                        val brightness = "%.2f".format(proximityPulse.volume)
                        "sygnał: aktywny, kąt $angle°, wzn. $elevation°, jasność $brightness"
                    } else {
                        "sygnał: cisza"
                    }
                    appendLine(signalLine)
                    val glowLine = buildString {
                        append("poświata: rysowanie ")
                        append("%.2f".format(glowLevel))
                        append(" ")
                        append(ArGlowMath.pointLabel(glowAngleDeg, glowElevationDeg))
                        val target = if (proximityPulse.active) {
                            "cel ${proximityPulse.distanceMeters?.roundToInt() ?: "?"} m"
                        } else {
                            "brak celu w zasięgu"
                        }
                        append(", sygnał: $target")
                        if (glowTestActive) {
                            append(" | podgląd: ")
                            append(ArGlowMath.pointLabel(glowTestAngle))
                            append(" ")
                            append("%.2f".format(glowTestLevel))
                        }
                        mapTargetDistanceM?.let { append(" | cel z mapy: ${it.roundToInt()} m") }
                    }
                    appendLine(glowLine)
                    appendLine(ArOcclusion.geometryLine(buildingsInGeometry, geometryTriangles, geometryReady))
                    // append, not appendLine, so the text block does not end with an empty line.
                    append(ArOcclusion.hiddenLine(hiddenMarkers, testedMarkers))
                }
                Text(
                    text = debugText,
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 9.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 11.sp,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .then(if (debugOpen) Modifier.background(Color.Black.copy(alpha = 0.55f)) else Modifier)
                .safeDrawingPadding()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (debugOpen) {
                statusTitle?.let {
                    Text(it, color = Color.White, style = MaterialTheme.typography.titleMedium)
                }
                Text(
                    statusText,
                    color = Color.White.copy(alpha = 0.9f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
                statusHint?.let {
                    Text(
                        it,
                        color = Color.White.copy(alpha = 0.75f),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
            }

            // Shown only when openableMarkerId is set. Cleanup runs before navigating so anchors
            // are detached and nodes cleared first.
            openableMarkerId?.let { markerId ->
                Button(
                    onClick = {
                        cleanupBeforeExit()
                        onOpenMarker(markerId)
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Otwórz")
                }
                Spacer(modifier = Modifier.height(8.dp))
            }

            if (debugOpen && sessionError == null && !closing) {
                // Clears the scene like cleanupBeforeExit but leaves closing false, so session
                // updates keep flowing. It also resets failedModels.
                OutlinedButton(
                    onClick = {
                        childNodes.clear()
                        attachedAnchors.forEach { runCatching { it.detach() } }
                        attachedAnchors.clear()
                        placedIds.clear()
                        desiredIds.clear()
                        loadedModels = 0
                        failedModels = 0
                        terrainAnchors = 0
                        wgsAnchors = 0
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Przeładuj markery")
                }
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedButton(
                    onClick = { legsCycleDebug = !legsCycleDebug },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (legsCycleDebug) "Nogi: cykl kroku WŁĄCZONY (dotknij, by wyłączyć)" else "Nogi: pokaż cykl kroku (bez chodzenia)")
                }
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedButton(
                    onClick = {
                        glowTestStep = ArGlowDebug.nextStep(glowTestStep)
                        glowTestNudge = 0
                        glowTestStartedMs = SystemClock.elapsedRealtime()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Labels the step the next press will show, not the one currently displayed.
                    Text("Poświata: pokaż ${ArGlowDebug.labelPl(ArGlowDebug.nextStep(glowTestStep))}")
                }
                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedButton(
                        onClick = {
                            if (glowTestStep < 0) glowTestStep = 0
                            glowTestNudge = glowTestNudge - 1
                            glowTestStartedMs = SystemClock.elapsedRealtime()
                        },
                        modifier = Modifier.weight(1f)
                    ) { Text("-") }
                    OutlinedButton(
                        onClick = {
                            if (glowTestStep < 0) glowTestStep = 0
                            glowTestNudge = glowTestNudge + 1
                            glowTestStartedMs = SystemClock.elapsedRealtime()
                        },
                        modifier = Modifier.weight(1f)
                    ) { Text("+") }
                }
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedButton(
                    onClick = {
                        cleanupBeforeExit()
                        onClose()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Zamknij")
                }
                Spacer(modifier = Modifier.height(8.dp))
            }

            // The arrow points the way the panel will move when tapped.
            val panelToggleLabel = if (debugOpen) "debug ▾" else "debug ▴"
            Text(
                text = panelToggleLabel,
                color = Color.White.copy(alpha = 0.60f),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .align(Alignment.Start)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable { debugOpen = !debugOpen }
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }
    }
}
