/*
 * Shows geo-anchored 3D markers over the camera feed with ARCore and SceneView, and returns the
 * user's HUD choices and any opened marker id to the caller. The activity decodes the marker list
 * and display settings from intent extras, handles camera and location permissions, and hosts
 * ArMarkersScreen. That composable keeps its screen state in remembered holders and hands the
 * holders themselves to the per-frame callback built by onArFrame, which writes them outside
 * composition. Markers are placed with a terrain-anchor attempt that falls back to a WGS84 anchor,
 * then recorded in ArMarkerTracking. A throttled occlusion pass traces rays against Streetscape
 * building meshes and hides markers found behind buildings. Every exit path calls
 * cleanupBeforeExit before onClose or onOpenMarker, so scene nodes and anchors are released first.
 */
package app.valrodex.ar

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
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
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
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
import androidx.core.content.ContextCompat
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
import app.valrodex.ar.ui.ArHudTheme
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
import app.valrodex.core.marker.MarkerAnimation
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.network.networkJson
import com.google.android.filament.Engine
import com.google.ar.core.Anchor
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.Config
import com.google.ar.core.Earth
import com.google.ar.core.Frame
import com.google.ar.core.GeospatialPose
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.StreetscapeGeometry
import com.google.ar.core.TrackingState
import com.google.ar.core.VpsAvailability
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.ar.ARScene
import io.github.sceneview.ar.node.AnchorNode
import io.github.sceneview.loaders.ModelLoader
import io.github.sceneview.node.ModelNode
import io.github.sceneview.node.Node
import io.github.sceneview.rememberEngine
import io.github.sceneview.rememberEnvironmentLoader
import io.github.sceneview.rememberModelLoader
import io.github.sceneview.rememberNodes
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Activity that receives markers, a search radius, leg colours, an appearance and HUD toggles
 * through extras, shows the AR screen, and finishes with RESULT_OK and an intent carrying the
 * toggles and, when a marker was opened, its id.
 */
class ArMarkersActivity : ComponentActivity() {
    /**
     * Filled once in onCreate: duplicate ids are dropped, the first occurrence is kept, and at
     * most 120 entries remain.
     */
    var markers: List<ArMarkerRequest> = emptyList()

    /**
     * Read only in onCreate and passed to the theme once, so it is a plain field rather than
     * Compose state.
     */
    private var darkUi = false
    /**
     * These four toggles are Compose state so HUD changes recompose the screen, and deliverResult
     * copies their latest values into the result intent.
     */
    private var alertsExpanded by mutableStateOf(false)
    private var minimapExpanded by mutableStateOf(false)
    private var soundEnabled by mutableStateOf(true)
    private var vibrationEnabled by mutableStateOf(true)
    /**
     * Replaced in onCreate by the sanitized extra, so 300.0 here only covers the time before
     * onCreate runs.
     */
    private var radiusM = 300.0
    /**
     * Set only by the open-marker path; deliverResult adds EXTRA_COLLECTED_ID only while this is
     * non-null.
     */
    private var collectedId: String? = null
    private var legPalette: BlockyCharacterTexture.LegPalette =
        BlockyCharacterTexture.legPalette(CharacterAppearance.default)
    private var playerAppearance: CharacterAppearance = CharacterAppearance.default

    /**
     * Guards exitToMap so back, the map tile and lifecycle events closing at once produce a single
     * result and a single finish call.
     */
    private var exitHandled = false

    // True while a system permission dialog is in front of the activity.
    private var awaitingSystemWindow = false

    /**
     * Decodes the intent, sets the initial permission state, may launch the permission request,
     * and sets the Compose content that reads these fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Example: 130 decoded requests holding 5 repeated ids give 125 unique entries, and take
        // keeps the first 120 of them.
        markers = ArMarkersCodec.decode(intent.getStringExtra(EXTRA_MARKERS))
            .distinctBy { it.id }
            .take(120)
        darkUi = intent.getBooleanExtra(EXTRA_DARK_UI, false)
        // booleanOrNull tells an absent extra apart from false. Absent alerts and minimap extras
        // start collapsed; sound and vibration stay on unless the extra is explicitly false.
        // createIntent never writes EXTRA_ALERTS_EXPANDED, so launches through it always start
        // with alerts collapsed.
        alertsExpanded = alertsExpandedFrom(intent.booleanOrNull(EXTRA_ALERTS_EXPANDED))
        minimapExpanded = minimapExpandedFrom(intent.booleanOrNull(EXTRA_MINIMAP_EXPANDED))
        soundEnabled = signalEnabledFrom(intent.booleanOrNull(EXTRA_SOUND_ENABLED))
        vibrationEnabled = signalEnabledFrom(intent.booleanOrNull(EXTRA_VIBRATION_ENABLED))
        // 300.0 is used only when the extra is missing; sanitizeRadius then decides the value
        // actually used.
        radiusM = ArMarkerScene.sanitizeRadius(intent.getDoubleExtra(EXTRA_RADIUS_M, 300.0))
        // Each colour is null when its extra is absent, and ArLegColors.decode decides how the
        // missing colours are filled in.
        val colors =
            ArLegColors.decode(
                intent.legColor(EXTRA_LEG_PANTS),
                intent.legColor(EXTRA_LEG_SHOE),
                intent.legColor(EXTRA_LEG_SOLE),
            )
        legPalette = BlockyCharacterTexture.LegPalette(colors.pants, colors.shoe, colors.sole)
        // A missing or blank JSON extra falls back to the default appearance without calling
        // fromJson.
        playerAppearance =
            intent.getStringExtra(EXTRA_APPEARANCE)
                ?.takeIf { it.isNotBlank() }
                ?.let { CharacterAppearance.fromJson(it) }
                ?: CharacterAppearance.default

        // Set before setContent so the first composition already knows whether to build the AR
        // scene. When permission is missing, awaitingSystemWindow is raised before launching, so
        // the ON_STOP caused by the system dialog is vetoed by ArAutoExit instead of closing AR.
        permissionsOk = hasRequiredPermissions()
        if (!permissionsOk) {
            awaitingSystemWindow = true
            permissionLauncher.launch(REQUIRED_PERMISSIONS)
        }

        // The screen reads fields at composition time. Only the state-backed fields (toggles and
        // permissionsOk) recompose it when they change; markers, radius, palette and appearance
        // are taken as set in onCreate.
        setContent {
            ArHudTheme(darkUi) {
                ArMarkersScreen(
                    markers = markers,
                    radiusMeters = radiusM,
                    legPalette = legPalette,
                    appearance = playerAppearance,
                    permissionsGranted = permissionsOk,
                    alertsExpanded = alertsExpanded,
                    onAlertsExpandedChange = { alertsExpanded = it },
                    miniMapExpanded = minimapExpanded,
                    onMiniMapExpandedChange = { minimapExpanded = it },
                    soundOn = soundEnabled,
                    onSoundOnChange = { soundEnabled = it },
                    vibrationOn = vibrationEnabled,
                    onVibrationOnChange = { vibrationEnabled = it },
                    onClose = { exitToMap() },
                    onOpenMarker = { id ->
                        collectedId = id
                        deliverResult()
                        finish()
                    },
                    onRequestPermissions = {
                        awaitingSystemWindow = true
                        permissionLauncher.launch(REQUIRED_PERMISSIONS)
                    },
                    exitFacts = ::arExitFacts,
                )
            }
        }
    }

    /**
     * Compose state, so the result callback switching it to true swaps the permission prompt for
     * the AR scene without restarting the activity.
     */
    private var permissionsOk by mutableStateOf(false)

    /**
     * Registered in a property initializer, which runs during construction, before the lifecycle
     * reaches STARTED as the Activity Result API requires; that makes the launch inside onCreate
     * valid.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { results ->
            awaitingSystemWindow = false
            // Only camera and fine location decide the outcome; coarse location is requested but
            // ignored here. A key missing from results, for example after a dismissed dialog,
            // compares unequal to true and counts as denied.
            permissionsOk =
                results[Manifest.permission.CAMERA] == true &&
                    results[Manifest.permission.ACCESS_FINE_LOCATION] == true
        }

    /**
     * Takes a fresh snapshot of the activity flags each time it is called, so the lifecycle
     * observer judges the current moment and not the moment it was created.
     */
    internal fun arExitFacts(): ArExitFacts =
        ArExitFacts(
            isChangingConfigurations = isChangingConfigurations,
            isFinishing = isFinishing,
            awaitingSystemWindow = awaitingSystemWindow,
        )

    /**
     * Delivers the result before finish so the caller receives the current toggles; calls after
     * the first one return immediately.
     */
    internal fun exitToMap() {
        if (exitHandled) return
        exitHandled = true
        deliverResult()
        finish()
    }

    /**
     * The result is always RESULT_OK and carries all four HUD toggles, so the caller can keep them
     * for the next launch even when no marker was opened.
     */
    private fun deliverResult() {
        val intent = Intent()
            .putExtra(EXTRA_ALERTS_EXPANDED, alertsExpanded)
            .putExtra(EXTRA_MINIMAP_EXPANDED, minimapExpanded)
            .putExtra(EXTRA_SOUND_ENABLED, soundEnabled)
            .putExtra(EXTRA_VIBRATION_ENABLED, vibrationEnabled)
        collectedId?.let { intent.putExtra(EXTRA_COLLECTED_ID, it) }
        setResult(RESULT_OK, intent)
    }

    /**
     * Both permissions must be granted; either one missing makes this false and triggers the
     * request in onCreate.
     */
    private fun hasRequiredPermissions(): Boolean {
        val camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        return camera == PackageManager.PERMISSION_GRANTED && fineLocation == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Extra keys shared by createIntent, onCreate and the result intent; the alerts, minimap,
     * sound and vibration keys are read on launch and written back in the result.
     */
    companion object {
        const val EXTRA_MARKERS = "markers"
        const val EXTRA_RADIUS_M = "radiusM"
        const val EXTRA_LEG_PANTS = "legPants"
        const val EXTRA_LEG_SHOE = "legShoe"
        const val EXTRA_LEG_SOLE = "legSole"
        const val EXTRA_APPEARANCE = "appearanceJson"
        const val EXTRA_COLLECTED_ID = "collectedId"
        const val EXTRA_DARK_UI = "darkUi"
        const val EXTRA_ALERTS_EXPANDED = "arAlertsExpanded"
        const val EXTRA_MINIMAP_EXPANDED = "arMinimapExpanded"
        const val EXTRA_SOUND_ENABLED = "arSoundEnabled"
        const val EXTRA_VIBRATION_ENABLED = "arVibrationEnabled"

        /**
         * Null or false give false; only a stored true opens the alerts panel.
         */
        fun alertsExpandedFrom(stored: Boolean?): Boolean = stored == true

        fun minimapExpandedFrom(stored: Boolean?): Boolean = stored == true

        /**
         * Null counts as enabled: null gives true, true gives true, and only an explicit false
         * gives false.
         */
        fun signalEnabledFrom(stored: Boolean?): Boolean = stored != false

        /**
         * Requested together; the permission callback checks only the first two entries.
         */
        internal val REQUIRED_PERMISSIONS =
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )

        /**
         * Builds the launch intent; markers go through ArMarkersCodec, the appearance is encoded
         * as JSON with networkJson, and leg colours go in as separate int extras that onCreate
         * reads back with legColor.
         */
        fun createIntent(
            context: Context,
            markers: List<ArMarkerRequest>,
            legPalette: BlockyCharacterTexture.LegPalette =
                BlockyCharacterTexture.legPalette(CharacterAppearance.default),
            appearance: CharacterAppearance = CharacterAppearance.default,
            radiusM: Double = 300.0,
            darkUi: Boolean = false,
            minimapExpanded: Boolean = false,
            soundEnabled: Boolean = true,
            vibrationEnabled: Boolean = true,
        ): Intent =
            Intent(context, ArMarkersActivity::class.java)
                .putExtra(EXTRA_MARKERS, ArMarkersCodec.encode(markers))
                .putExtra(EXTRA_RADIUS_M, radiusM)
                .putExtra(EXTRA_LEG_PANTS, legPalette.pants)
                .putExtra(EXTRA_LEG_SHOE, legPalette.shoe)
                .putExtra(EXTRA_LEG_SOLE, legPalette.sole)
                .putExtra(EXTRA_APPEARANCE, networkJson.encodeToString(CharacterAppearance.serializer(), appearance))
                .putExtra(EXTRA_DARK_UI, darkUi)
                .putExtra(EXTRA_MINIMAP_EXPANDED, minimapExpanded)
                .putExtra(EXTRA_SOUND_ENABLED, soundEnabled)
                .putExtra(EXTRA_VIBRATION_ENABLED, vibrationEnabled)

    }

}

// Null when the extra is absent, so callers can fall back to their defaults.
private fun Intent.booleanOrNull(name: String): Boolean? =
    if (hasExtra(name)) getBooleanExtra(name, false) else null

/**
 * The 0 default is never returned because hasExtra is checked first; absence is reported as null.
 */
private fun Intent.legColor(name: String): Int? =
    if (hasExtra(name)) getIntExtra(name, 0) else null

/**
 * Full AR screen. It creates many state holders, builds the ARScene with its per-frame callback
 * when permissions are granted, and draws the body overlay, glow, quality chips, minimap, tile
 * column and an optional debug panel on top. Without permissions it shows a request prompt
 * instead. Closing, opening a marker and lifecycle-driven exits all run cleanupBeforeExit first so
 * nodes and anchors are released before the activity finishes.
 */
@OptIn(ExperimentalLayoutApi::class)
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
    // Most state comes in pairs: the holder is kept so it can be passed to onArFrame and the
    // helper functions below, which write .value from outside composition, and the delegated var
    // lets the UI read it and recompose.
    val statusTextState = remember { mutableStateOf("Uruchamiam AR…") }
    var statusText by statusTextState
    val statusHintState = remember { mutableStateOf<String?>(null) }
    var statusHint by statusHintState
    var sessionError by remember { mutableStateOf<String?>(null) }
    val closingState = remember { mutableStateOf(false) }
    var closing by closingState
    val gpsAccuracyMState = remember { mutableStateOf<Double?>(null) }
    var gpsAccuracyM by gpsAccuracyMState
    val headingAccuracyDegState = remember { mutableStateOf<Double?>(null) }
    var headingAccuracyDeg by headingAccuracyDegState
    val earthTrackingState = remember { mutableStateOf(false) }
    var earthTracking by earthTrackingState
    val earthLineState = remember { mutableStateOf("Earth: —") }
    var earthLine by earthLineState
    val vpsStateHolder = remember { mutableStateOf(ArVpsState.UNCHECKED) }
    var vpsState by vpsStateHolder
    val vpsMessageState = remember { mutableStateOf<String?>(null) }
    var vpsMessage by vpsMessageState
    val cameraLineState = remember { mutableStateOf("kamera: —") }
    var cameraLine by cameraLineState
    var debugOpen by remember { mutableStateOf(false) }
    val proximityPulseState = remember { mutableStateOf(ArProximityPulse.Silent) }
    var proximityPulse by proximityPulseState
    val proximitySoundState = remember { mutableStateOf(ArProximitySound.FIND) }
    var proximitySound by proximitySoundState
    val anchorsRequestedState = remember { mutableStateOf(false) }
    var anchorsRequested by anchorsRequestedState
    val alertsDismissSource = remember { MutableInteractionSource() }
    val vpsCheckStartedState = remember { mutableStateOf(false) }
    var vpsCheckStarted by vpsCheckStartedState
    val failedModelsState = remember { mutableStateOf(0) }
    var failedModels by failedModelsState
    val loadedModelsState = remember { mutableStateOf(0) }
    var loadedModels by loadedModelsState
    val terrainAnchorsState = remember { mutableStateOf(0) }
    var terrainAnchors by terrainAnchorsState
    val wgsAnchorsState = remember { mutableStateOf(0) }
    var wgsAnchors by wgsAnchorsState
    val failedAnchorsState = remember { mutableStateOf(0) }
    var failedAnchors by failedAnchorsState
    val markersInRadiusState = remember { mutableStateOf(0) }
    var markersInRadius by markersInRadiusState
    var statusTitle by remember { mutableStateOf<String?>(null) }
    val targetTitleState = remember { mutableStateOf<String?>(null) }
    var targetTitle by targetTitleState
    val targetDistanceMState = remember { mutableStateOf<Double?>(null) }
    var targetDistanceM by targetDistanceMState
    val arHeadingDegState = remember { mutableStateOf<Double?>(null) }
    var arHeadingDeg by arHeadingDegState
    val userLatLngState = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var userLatLng by userLatLngState
    val courseTrackState = remember { mutableStateOf<ArMiniMapStyle.CourseTrack?>(null) }
    var courseTrack by courseTrackState
    val gpsCourseDegState = remember { mutableStateOf<Double?>(null) }
    var gpsCourseDeg by gpsCourseDegState
    val tappedTargetIdState = remember { mutableStateOf<String?>(null) }
    var tappedTargetId by tappedTargetIdState
    val mapTargetDistanceMState = remember { mutableStateOf<Double?>(null) }
    var mapTargetDistanceM by mapTargetDistanceMState
    val nearestTargetIdState = remember { mutableStateOf<String?>(null) }
    var nearestTargetId by nearestTargetIdState
    val deviceHeading = rememberDeviceHeadingDeg()
    // Kierunek z AR, gdy jest wystarczająco dokładny; inaczej z czujnika urządzenia.
    val compassHeading: Double? =
        if (ArCompassMath.headingUsable(arHeadingDeg, headingAccuracyDeg)) arHeadingDeg else deviceHeading.value
    val targetBearingDegState = remember { mutableStateOf<Double?>(null) }
    var targetBearingDeg by targetBearingDegState
    val signalBearingState = remember { mutableStateOf<Double?>(null) }
    var signalBearing by signalBearingState
    val openableMarkerIdState = remember { mutableStateOf<String?>(null) }
    var openableMarkerId by openableMarkerIdState
    // Checked once per context, and the result feeds both the vibration gate and the alert tile's
    // on state.
    val vibrationAvailable = remember(context) { deviceHasVibrator(context) }
    // Sound plays only when it is switched on and permissions are granted; the vibration decision
    // comes from ArProximityVibrationGate, which also considers whether the device has a vibrator.
    val proximitySignal = rememberProximitySignals(
        proximityPulse,
        proximitySound,
        soundOn && permissionsGranted,
        ArProximityVibrationGate.signalsEnabled(vibrationOn, vibrationAvailable, permissionsGranted),
    )
    // Glow preview state for the debug panel: step -1 means no preview, the start time drives the
    // fade, and nudge shifts the preview angle step by step.
    var glowTestStep by remember { mutableStateOf(-1) }
    var glowTestStartedMs by remember { mutableStateOf(0L) }
    var glowTestLevel by remember { mutableFloatStateOf(0f) }
    var glowTestNudge by remember { mutableStateOf(0) }
    // Null while no preview step is chosen, so the preview never supplies an angle then.
    val glowTestAngle: Double? = if (glowTestStep >= 0) {
        ArGlowDebug.nudge(ArGlowDebug.angleDeg(glowTestStep), glowTestNudge)
    } else {
        null
    }
    // Podgląd testu poświaty: jasność wygasa z czasem, potem krok wraca do -1.
    LaunchedEffect(glowTestStep, glowTestStartedMs) {
        // A negative step clears the level and ends the effect at once, without starting the
        // timing loop.
        if (glowTestStep < 0) {
            glowTestLevel = 0f
            return@LaunchedEffect
        }
        // Polls about every 40 ms. When the level reaches zero the step is set back to -1, which
        // changes a key and restarts this effect in the negative branch. Pressing a preview button
        // changes the start time, restarting the fade from full.
        while (isActive) {
            val level = ArGlowDebug.levelAt(SystemClock.elapsedRealtime() - glowTestStartedMs)
            if (level <= 0f) {
                glowTestLevel = 0f
                glowTestStep = -1
                break
            }
            glowTestLevel = level
            delay(40)
        }
    }
    // Smooths the pulse angle, elevation and signal into a steady glow level and direction for the
    // flash overlay.
    val steadyGlow = rememberSteadyGlow(
        proximityPulse.relativeAngleDeg,
        proximityPulse.relativeElevationDeg,
        proximitySignal,
    )
    // During a preview the brighter of the live glow and the preview wins, the angle comes from
    // the preview, and elevation is dropped; otherwise the steady glow supplies all three.
    val glowTestActive = glowTestLevel > 0f
    val glowLevel = if (glowTestActive) max(steadyGlow.level, glowTestLevel) else steadyGlow.level
    val glowAngleDeg: Double? = if (glowTestActive) glowTestAngle else steadyGlow.relativeAngleDeg
    val glowElevationDeg: Double? = if (glowTestActive) null else steadyGlow.elevationDeg
    val playFootstep = rememberFootstepPlayer(soundOn)
    val buildingsInGeometryState = remember { mutableStateOf(0) }
    var buildingsInGeometry by buildingsInGeometryState
    val geometryTrianglesState = remember { mutableStateOf(0) }
    var geometryTriangles by geometryTrianglesState
    val geometryReadyState = remember { mutableStateOf(false) }
    var geometryReady by geometryReadyState
    val hiddenMarkersState = remember { mutableStateOf(0) }
    var hiddenMarkers by hiddenMarkersState
    val testedMarkersState = remember { mutableStateOf(0) }
    var testedMarkers by testedMarkersState
    // The walk speed estimator, up vector, legs anchor and view matrix are created once and handed
    // to onArFrame, which keeps using the same instances across frames.
    val walkSpeed = remember { ArWalkSpeed() }
    val walkStrideState = remember { mutableFloatStateOf(0f) }
    var walkStride by walkStrideState
    val lastStepMsState = remember { mutableStateOf(0L) }
    var lastStepMs by lastStepMsState
    val upVector = remember { FloatArray(3) }
    val legsAnchor = remember { ArLegsAnchor() }
    val legPlacementState = remember { mutableStateOf(FirstPersonLegs.Placement.NONE) }
    var legPlacement by legPlacementState
    val viewMatrix = remember { FloatArray(16) }
    var legsCycleDebug by remember { mutableStateOf(false) }
    // The stride and debug-cycle values are passed as lambdas, so the walk animation reads their
    // current values instead of the values from this composition.
    val walk = rememberArWalk({ walkStride }, playFootstep, { legsCycleDebug })
    // The Filament engine, loaders and node list live as long as this composition; childNodes is
    // the list the ARScene renders, and markers are shown by adding anchor nodes to it.
    val engine = rememberEngine()
    val modelLoader = rememberModelLoader(engine)
    val childNodes = rememberNodes()
    val environmentLoader = rememberEnvironmentLoader(engine)
    val frameHolder = rememberArFrameHolder()
    val tracking = rememberArMarkerTracking()
    val occlusion = rememberArOcclusion()
    // placedIds, attachedAnchors and desiredIds are snapshot lists shared with the per-frame
    // callback; attachedAnchors is what cleanup walks to detach anchors.
    val placedIds = remember { mutableStateListOf<String>() }
    val attachedAnchors = remember { mutableStateListOf<Anchor>() }
    val desiredIds = remember { mutableStateListOf<String>() }
    // Rebuilt only when the markers list instance changes; later entries with a repeated id would
    // replace earlier ones, though onCreate has already removed duplicates.
    val markersById = remember(markers) { markers.associateBy { it.id } }
    // The tapped target wins over the nearest one as decided by effectiveTargetId, and the
    // target's variant picks the beam colour.
    val targetId = ArMiniMapStyle.effectiveTargetId(tappedTargetId, nearestTargetId)
    val targetVariant = targetId?.let { markersById[it]?.variant }
    // Coordinates of the last VPS check begin as NaN and its time as 0 until the per-frame
    // callback writes them.
    val vpsCheckLatState = remember { mutableStateOf(Double.NaN) }
    var vpsCheckLat by vpsCheckLatState
    val vpsCheckLngState = remember { mutableStateOf(Double.NaN) }
    var vpsCheckLng by vpsCheckLngState
    val vpsCheckAtMsState = remember { mutableStateOf(0L) }
    var vpsCheckAtMs by vpsCheckAtMsState
    var vpsRequestPending by remember { mutableStateOf(false) }
    val vpsRequestedAtMsState = remember { mutableStateOf(0L) }
    var vpsRequestedAtMs by vpsRequestedAtMsState
    val gpsFreshState = remember { mutableStateOf(true) }
    var gpsFresh by gpsFreshState
    // Written by onArFrame only: the direction word of the nearest marker and whether the last
    // proximity plan was active (its hysteresis).
    val nearestDirectionState = remember { mutableStateOf<String?>(null) }
    val pulseActiveState = remember { mutableStateOf(false) }
    val lastGpsFixMsState = remember { mutableStateOf(0L) }
    var lastGpsFixMs by lastGpsFixMsState

    // Runs once: the closing flag short-circuits later calls, and it is also handed to onArFrame
    // as closingState. Detach failures are ignored so one bad anchor cannot stop the rest from
    // being released. The failure counters are not reset here.
    fun cleanupBeforeExit() {
        if (closing) return
        closing = true
        childNodes.clear()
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
        if (permissionsGranted) {
            // The lighting environment and the whole ARScene are created only in the permission
            // branch, so no ARCore session exists before permissions are granted.
            val environment = rememberArLightingEnvironment(engine, environmentLoader)
            ARScene(
                modifier = Modifier.fillMaxSize(),
                engine = engine,
                modelLoader = modelLoader,
                environmentLoader = environmentLoader,
                sessionConfiguration = { session, config -> configureSession(cameraLineState, session, config) },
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
                onSessionUpdated = onArFrame(
                    frameHolder, upVector, viewMatrix, legsAnchor, placedIds, walkSpeed, this@Box, compassHeading,
                    markers, desiredIds, radiusMeters, childNodes, closingState, lastStepMsState, legPlacementState,
                    statusTextState, statusHintState, walkStrideState, occlusion, tracking,
                    buildingsInGeometryState, geometryTrianglesState, geometryReadyState, hiddenMarkersState, testedMarkersState,
                    lastGpsFixMsState, context, gpsFreshState, earthTrackingState, gpsAccuracyMState,
                    headingAccuracyDegState, earthLineState, arHeadingDegState, courseTrackState, gpsCourseDegState,
                    userLatLngState, markersInRadiusState, markersById, targetTitleState, targetDistanceMState,
                    nearestDirectionState, targetBearingDegState, openableMarkerIdState, tappedTargetIdState,
                    pulseActiveState, mapTargetDistanceMState, signalBearingState, proximityPulseState,
                    proximitySoundState, nearestTargetIdState, vpsStateHolder, vpsCheckStartedState,
                    vpsRequestedAtMsState, vpsMessageState, anchorsRequestedState, vpsCheckLatState, vpsCheckLngState,
                    vpsCheckAtMsState, modelLoader, engine, attachedAnchors, loadedModelsState, terrainAnchorsState,
                    wgsAnchorsState, failedModelsState, failedAnchorsState,
                ),
            )
            // The legs overlay reads the placement through a lambda, so per-frame placement
            // changes do not depend on this composition's value.
            ArBodyOverlay(legPalette, walk, { legPlacement }, Modifier.fillMaxSize())
            // While a glow preview plays the variant is replaced by null, so the beam uses the
            // colour beamColorArgb gives for null instead of the target's.
            val beamColor = Color(ArMiniMapStyle.beamColorArgb(if (glowTestActive) null else targetVariant))
            ArProximityFlash({ glowLevel }, glowAngleDeg, beamColor, Modifier.fillMaxSize(), glowElevationDeg)
        } else {
            // Shown until permissions are granted; the button re-launches the request, and the
            // close button cleans up before leaving.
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

        // Back goes through the same cleanup-then-close path as the map tile, and exitToMap's flag
        // keeps repeated presses from finishing twice.
        BackHandler {
            cleanupBeforeExit()
            onClose()
        }

        // rememberUpdatedState lets the observer, registered once per lifecycle owner, read the
        // current closing value instead of the one captured when it was created.
        val lifecycleOwner = LocalLifecycleOwner.current
        val latestClosing by rememberUpdatedState(closing)
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                // Fully hidden (stopped) AR closes, unless ArAutoExit vetoes it (rotation, finishing,
                // already closing, a system dialog in front).
                if (event == Lifecycle.Event.ON_STOP) {
                    // Example: a rotation stops the activity with isChangingConfigurations true
                    // and is expected to be vetoed; a home press with no dialog open and no exit
                    // in progress is expected to close and return to the map.
                    val facts = exitFacts()
                    if (ArAutoExit.shouldCloseOnBackground(
                            ArBackgroundReason.FullyHidden,
                            isChangingConfigurations = facts.isChangingConfigurations,
                            isFinishing = facts.isFinishing,
                            alreadyClosing = latestClosing,
                            awaitingSystemWindow = facts.awaitingSystemWindow,
                        )
                    ) {
                        Log.i("ArMarkers", "AR w tle, zamykam: $facts")
                        cleanupBeforeExit()
                        onClose()
                    }
                }
                // A destroy that is not a configuration change and is not already closing still
                // delivers the result through onClose, so the caller gets the toggles even when
                // the activity ends without a normal exit.
                if (event == Lifecycle.Event.ON_DESTROY && !latestClosing &&
                    !exitFacts().isChangingConfigurations
                ) {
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

        // Quality levels derived from accuracy; the debug panel uses them for its labels.
        val gpsLevel = gpsTrackingLevel(gpsAccuracyM)
        val headingLevel = yawTrackingLevel(headingAccuracyDeg)

        // The HUD overlays appear only while the session is healthy and permissions are granted.
        if (sessionError == null && permissionsGranted) {
            // A full-size transparent click target placed under the later overlays, so a tap
            // anywhere outside the panel collapses it while the tiles stay clickable.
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
            // Flips to true 1.5 s after first composition; the VPS chip takes it as
            // scanningGracePassed.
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

            // The minimap appears only once a user position is known. Its heading prefers the
            // course from the track and falls back to the GPS course; the last argument is false
            // while the alerts panel is open.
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

            // The compass tile is added only while some heading is known; the map tile and alert
            // pill are always present in this column.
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
                // The vibration half shows on only when the setting is on and the device can
                // vibrate; each tap inverts the matching setting through the activity callback.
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

        // The diagnostics panel needs the debug toggle, a healthy session and permissions; its
        // text is rebuilt on every recomposition from the current state.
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
                    // A null accuracy is printed as a dash so the line keeps its shape before the
                    // first fix.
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
                    // The pulse fields are formatted only while the pulse is active; the volume is
                    // printed with two decimals under the brightness label.
                    val signalLine = if (proximityPulse.active) {
                        val angle = proximityPulse.relativeAngleDeg?.roundToInt() ?: "—"
                        val elevation = proximityPulse.relativeElevationDeg?.roundToInt() ?: "—"
                        val brightness = "%.2f".format(proximityPulse.volume)
                        "sygnał: aktywny, kąt $angle°, wzn. $elevation°, jasność $brightness"
                    } else {
                        "sygnał: cisza"
                    }
                    appendLine(signalLine)
                    // Joins the drawn glow level and point, the signal target distance, the
                    // preview state when a preview plays, and the map target distance when one is
                    // known.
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

        // The bottom column darkens its background only while debug is open, so in normal use only
        // the open button and the toggle show over the camera.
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

            // Appears only while the per-frame callback reports an openable marker; cleanup runs
            // before the activity stores the id and finishes.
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
                // Drops every node and anchor and zeroes the placement counters while leaving
                // closing false, so the screen stays live; unlike cleanup it also zeroes
                // failedModels, and failedAnchors is kept.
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
                // Advances to the next preview step, clears the nudge, and restarts the fade
                // timer; the label shows the step the next tap will select.
                OutlinedButton(
                    onClick = {
                        glowTestStep = ArGlowDebug.nextStep(glowTestStep)
                        glowTestNudge = 0
                        glowTestStartedMs = SystemClock.elapsedRealtime()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Poświata: pokaż ${ArGlowDebug.labelPl(ArGlowDebug.nextStep(glowTestStep))}")
                }
                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The nudge buttons start a preview at step 0 when none is running, change the
                    // nudge by one, and restart the fade so the shifted angle is visible at full
                    // level.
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

            // Always visible, so the debug panel can be opened even when the session has failed.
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

// Readers and writers for the AR markers screen's state holders.

private fun MutableState<String>.readString(): String = this.value
/**
 * Each of these helpers reads or writes .value (or floatValue) of the holder it extends and
 * nothing else; the numeric suffixes only keep the names distinct.
 */
private fun MutableState<String>.readString1(): String = this.value
private fun MutableState<String>.readString2(): String = this.value
private fun MutableState<Boolean>.readBoolean(): Boolean = this.value
private fun MutableState<Boolean>.writeBoolean(value: Boolean) { this.value = value }
private fun MutableState<Double?>.readDouble(): Double? = this.value
private fun MutableState<Double?>.readDouble1(): Double? = this.value
private fun MutableState<Boolean>.readBoolean1(): Boolean = this.value
private fun MutableState<Boolean>.writeBoolean1(value: Boolean) { this.value = value }
private fun MutableState<String?>.readString3(): String? = this.value
private fun MutableState<ArVpsState>.readArVpsState(): ArVpsState = this.value
private fun MutableState<String?>.readString4(): String? = this.value
private fun MutableState<String?>.readString5(): String? = this.value
private fun MutableState<Boolean>.readBoolean2(): Boolean = this.value
private fun MutableState<Boolean>.writeBoolean2(value: Boolean) { this.value = value }
private fun MutableState<ArProximityPulse>.readArProximityPulse(): ArProximityPulse = this.value
private fun MutableState<ArProximitySound>.readArProximitySound(): ArProximitySound = this.value
private fun MutableState<Boolean>.readBoolean3(): Boolean = this.value
private fun MutableState<Boolean>.writeBoolean3(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.readBoolean4(): Boolean = this.value
private fun MutableState<Boolean>.writeBoolean4(value: Boolean) { this.value = value }
private fun MutableState<Int>.readInt(): Int = this.value
private fun MutableState<Int>.writeInt(value: Int) { this.value = value }
private fun MutableState<Int>.readInt1(): Int = this.value
private fun MutableState<Int>.writeInt1(value: Int) { this.value = value }
private fun MutableState<Int>.readInt2(): Int = this.value
private fun MutableState<Int>.writeInt2(value: Int) { this.value = value }
private fun MutableState<Int>.readInt3(): Int = this.value
private fun MutableState<Int>.writeInt3(value: Int) { this.value = value }
private fun MutableState<Int>.readInt4(): Int = this.value
private fun MutableState<Int>.writeInt4(value: Int) { this.value = value }
private fun MutableState<Int>.readInt5(): Int = this.value
private fun MutableState<Int>.writeInt5(value: Int) { this.value = value }
private fun MutableState<String?>.readString6(): String? = this.value
private fun MutableState<Double?>.readDouble2(): Double? = this.value
private fun MutableState<Double?>.readDouble3(): Double? = this.value
private fun MutableState<Pair<Double, Double>?>.readPair(): Pair<Double, Double>? = this.value
private fun MutableState<ArMiniMapStyle.CourseTrack?>.readCourseTrack(): ArMiniMapStyle.CourseTrack? = this.value
private fun MutableState<Double?>.readDouble4(): Double? = this.value
private fun MutableState<String?>.readString7(): String? = this.value
private fun MutableState<Double?>.readDouble5(): Double? = this.value
private fun MutableState<String?>.readString8(): String? = this.value
private fun MutableState<Double?>.readDouble6(): Double? = this.value
private fun MutableState<Double?>.readDouble7(): Double? = this.value
private fun MutableState<String?>.readString9(): String? = this.value
private fun MutableState<Int>.readInt6(): Int = this.value
private fun MutableState<Int>.writeInt6(value: Int) { this.value = value }
private fun MutableState<Long>.readLong(): Long = this.value
private fun MutableState<Long>.writeLong(value: Long) { this.value = value }
private fun MutableFloatState.readFloat(): Float = this.floatValue
private fun MutableState<Int>.readInt7(): Int = this.value
private fun MutableState<Int>.writeInt7(value: Int) { this.value = value }
private fun MutableState<Int>.readInt8(): Int = this.value
private fun MutableState<Int>.writeInt8(value: Int) { this.value = value }
private fun MutableState<Int>.readInt9(): Int = this.value
private fun MutableState<Int>.writeInt9(value: Int) { this.value = value }
private fun MutableState<Boolean>.readBoolean5(): Boolean = this.value
private fun MutableState<Boolean>.writeBoolean5(value: Boolean) { this.value = value }
private fun MutableState<Int>.readInt10(): Int = this.value
private fun MutableState<Int>.writeInt10(value: Int) { this.value = value }
private fun MutableState<Int>.readInt11(): Int = this.value
private fun MutableState<Int>.writeInt11(value: Int) { this.value = value }
private fun MutableFloatState.readFloat1(): Float = this.floatValue
private fun MutableState<Long>.readLong1(): Long = this.value
private fun MutableState<Long>.writeLong1(value: Long) { this.value = value }
private fun MutableState<FirstPersonLegs.Placement>.readPlacement(): FirstPersonLegs.Placement = this.value
private fun MutableState<Boolean>.readBoolean6(): Boolean = this.value
private fun MutableState<Boolean>.writeBoolean6(value: Boolean) { this.value = value }
private fun MutableState<Double>.readDouble8(): Double = this.value
private fun MutableState<Double>.writeDouble(value: Double) { this.value = value }
private fun MutableState<Double>.readDouble9(): Double = this.value
private fun MutableState<Double>.writeDouble1(value: Double) { this.value = value }
private fun MutableState<Long>.readLong2(): Long = this.value
private fun MutableState<Long>.writeLong2(value: Long) { this.value = value }
private fun MutableState<Boolean>.readBoolean7(): Boolean = this.value
private fun MutableState<Boolean>.writeBoolean7(value: Boolean) { this.value = value }
private fun MutableState<Long>.readLong3(): Long = this.value
private fun MutableState<Long>.writeLong3(value: Long) { this.value = value }
private fun MutableState<Boolean>.readBoolean8(): Boolean = this.value
private fun MutableState<Boolean>.writeBoolean8(value: Boolean) { this.value = value }
private fun MutableState<Long>.readLong4(): Long = this.value
private fun MutableState<Long>.writeLong4(value: Long) { this.value = value }

/**
 * Thin named wrappers over holder values, used by the anchor callbacks and the test-marker path.
 */
private fun isExiting(state: MutableState<Boolean>): Boolean = state.value
private fun placedCount(state: MutableState<Int>): Int = state.value
private fun setPlacedCount(state: MutableState<Int>, value: Int) { state.value = value }
private fun failedCount(state: MutableState<Int>): Int = state.value
private fun setFailedCount(state: MutableState<Int>, value: Int) { state.value = value }
private fun setLastLat(state: MutableState<Double>, value: Double) { state.value = value }
private fun setLastLng(state: MutableState<Double>, value: Double) { state.value = value }
private fun setLastRefreshMs(state: MutableState<Long>, value: Long) { state.value = value }
private fun setHint(state: MutableState<String?>, value: String) { state.value = value }
private fun setStatus(state: MutableState<String>, value: String) { state.value = value }
private fun setCameraInfo(state: MutableState<String>, value: String) { state.value = value }
private fun cameraInfo(state: MutableState<String>): String = state.value

/** Brief haptic tick; failures are ignored. */
private fun vibrateShort(context: Context) {
    // Android 12 (API 31, VERSION_CODES.S) and later obtain the vibrator through VibratorManager;
    // older releases use the deprecated service. Any exception, including a missing permission, is
    // swallowed by runCatching.
    runCatching {
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        // A single 70 ms pulse at default amplitude; nothing happens when no vibrator is returned.
        vibrator?.vibrate(VibrationEffect.createOneShot(70, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}

/**
 * Answers whether the id is still in the current scene set, so late anchor results for markers
 * that dropped out are not attached.
 */
private fun stillWanted(wanted: SnapshotStateList<String>, id: String): Boolean {
    return wanted.contains(id)
}

/**
 * Drops every record of one marker: its node, model, variant, anchor, visibility, occlusion slot
 * and kind. The counter in the placedCount position drops whenever a kind was recorded. The
 * terrain or WGS84 counter drops only when the id was also in the wanted list, and every decrement
 * stops at zero.
 */
private fun removeMarker(
    tracking: ArMarkerTracking,
    runtime: ArOcclusionRuntime,
    wanted: SnapshotStateList<String>,
    nodes: SnapshotStateList<Node>,
    anchors: SnapshotStateList<Anchor>,
    placedCount: MutableState<Int>,
    liveTerrain: MutableState<Int>,
    liveWgs84: MutableState<Int>,
    id: String,
) {
    // The node and anchor removals are wrapped in runCatching so a failing removal or detach does
    // not leave the remaining maps uncleaned.
    runCatching { tracking.nodeById.remove(id)?.let { nodes.remove(it) } }
    tracking.modelById.remove(id)
    tracking.variantById.remove(id)
    runCatching { tracking.anchorById.remove(id)?.let { anchors.remove(it); it.detach() } }
    runtime.visibleById.remove(id)
    // release returns the freed slot index or a negative number; forgetting the hysteresis means a
    // later marker given the same slot does not inherit this marker's hidden/visible history.
    val slot = runtime.slots.release(id)
    if (slot >= 0) runtime.hysteresis.forget(slot)
    val wasWanted = wanted.remove(id)
    val kind = tracking.kindById.remove(id)
    // Example: a terrain marker that was wanted reduces both the counter in the placedCount
    // position and the terrain counter by one; one removed while not wanted reduces only the
    // first.
    if (kind != null) placedCount.writeInt1((placedCount.readInt1() - 1).coerceAtLeast(0))
    if (wasWanted) {
        when (kind) {
            "terrain" -> liveTerrain.writeInt2((liveTerrain.readInt2() - 1).coerceAtLeast(0))
            "wgs84" -> liveWgs84.writeInt3((liveWgs84.readInt3() - 1).coerceAtLeast(0))
        }
    }
}

/**
 * The spin angle and bob offset are computed once from t and shared by all animated models, so
 * those markers move in step. The values are set on the model node, which sits under its anchor
 * node, so they are offsets from the anchor. Models whose variant is missing or not animated keep
 * their transform.
 */
internal fun animateMarkers(tracking: ArMarkerTracking, t: Double) {
    if (tracking.modelById.isEmpty()) return
    val yawDeg = MarkerAnimation.spinDegrees(t).toFloat()
    val bobY = MarkerAnimation.bobMeters(t).toFloat()
    for ((id, model) in tracking.modelById) {
        val variant = tracking.variantById[id]
        if (variant == null || !MarkerAnimation.isAnimatedVariant(variant)) continue
        model.rotation = Float3(0f, yawDeg, 0f)
        model.position = Float3(0f, bobY, 0f)
    }
}

/* ─────────────────────────── okluzja ─────────────────────────── */

/** Przełącza widoczność znacznika tylko przy zmianie stanu. */
private fun setMarkerVisible(
    runtime: ArOcclusionRuntime,
    id: String,
    model: ModelNode,
    visible: Boolean,
) {
    // visibleById is written before the node calls, so when a call throws the cached value still
    // changes and the same value is not attempted again on later ticks.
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
    // The dirty flag and the last-build time are stored before the work starts, so a rebuild that
    // throws midway still waits for the next allowed time.
    if (!ArOcclusion.shouldRebuildGeometry(runtime.lastGeometryMs, nowMs, runtime.geometryDirty)) {
        return
    }
    runtime.geometryDirty = false
    runtime.lastGeometryMs = nowMs
    // Reset before reading the mode, so with Streetscape off or unreadable the mesh stays empty
    // and the published counts fall to zero.
    runtime.geometry.reset()

    // A throwing config read yields null, which compares unequal to ENABLED and switches the mode
    // off.
    val streetscapeMode = try {
        session.config.streetscapeGeometryMode
    } catch (exception: Throwable) {
        null
    }
    runtime.modeEnabled = streetscapeMode == Config.StreetscapeGeometryMode.ENABLED

    if (runtime.modeEnabled) {
        try {
            // Only tracked building meshes are added. Each mesh pose is written into the shared
            // pose matrix and passed with the vertex data; mesh.vertexListSize * 3 is passed as
            // the float count, e.g. 200 vertices give 600 floats.
            for (geometry in session.getAllTrackables(StreetscapeGeometry::class.java)) {
                if (geometry.trackingState != TrackingState.TRACKING) continue
                if (geometry.type != StreetscapeGeometry.Type.BUILDING) continue
                val mesh = geometry.mesh ?: continue
                val vertices = mesh.vertexList ?: continue
                val indices = mesh.indexList ?: continue
                geometry.meshPose.toMatrix(runtime.poseMatrix, 0)
                runtime.geometry.addMesh(vertices, indices, runtime.poseMatrix, true, mesh.vertexListSize * 3)
            }
        } catch (exception: Throwable) {
            Log.w("ArMarkers", "Nie wziąłem geometrii budynków", exception)
        }
    }

    // Counts are published to Compose state only after a rebuild, and the log line reports whether
    // the mesh was truncated.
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
    // A marker without a slot is always shown; hiding is left to markers that get a slot and pass
    // through hysteresis.
    val freed = runtime.slots.release(id)
    if (freed >= 0) runtime.hysteresis.forget(freed)
    setMarkerVisible(runtime, id, model, visible = true)
}

/** Ticker okluzji: gdy [ArOcclusion.shouldTest] pozwala, testuje każdy
 *  znacznik z kotwicą i go chowa/pokazuje. */
internal fun updateOcclusion(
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
    // Throttled by shouldTest; the time is stored before the work so an exception later in the
    // tick still counts as a test.
    if (!ArOcclusion.shouldTest(runtime.lastTestMs, nowMs)) return
    runtime.lastTestMs = nowMs

    val updates = try {
        frame.getUpdatedTrackables(StreetscapeGeometry::class.java)
    } catch (exception: Throwable) {
        null
    }
    // Any Streetscape update in this frame marks the mesh dirty, and the rebuild below decides
    // whether enough time has passed to rebuild now.
    if (!updates.isNullOrEmpty()) runtime.geometryDirty = true

    rebuildOcclusionGeometry(runtime, buildingsState, trianglesState, modeEnabledState, session, nowMs)

    // Camera and target positions go into arrays held by the runtime, which are overwritten on
    // each tick and for each marker.
    frame.camera.pose.getTranslation(runtime.cameraPosition, 0)
    val camera = runtime.cameraPosition
    val target = runtime.targetPosition
    val mesh = runtime.geometry

    var tested = 0
    var hidden = 0
    // Models without an anchor are skipped and keep their current visibility.
    for ((id, model) in tracking.modelById) {
        val anchor = tracking.anchorById[id] ?: continue
        val slot =
            if (tested < 12) runtime.slots.slotFor(id) else -1
        if (slot < 0) {
            // Poza budżetem albo bez slota: nigdy nie chowamy „na ślepo”.
            failOpenMarker(runtime, id, model)
            continue
        }
        tested += 1

        // With no usable mesh nothing counts as occluded, and markers are shown once hysteresis
        // agrees.
        val occluded = if (!mesh.isUsable) {
            false
        } else try {
            // Cel promienia podbijamy o wysokość zależną od skali modelu.
            anchor.pose.getTranslation(target, 0)
            // A missing variant is passed to scaleFor as an empty string; the scale then sets how
            // far above the anchor the ray aims.
            target[1] += ArOcclusion.targetHeightMeters(ArMarkerScene.scaleFor(tracking.variantById[id].orEmpty()))
            val dx = target[0] - camera[0]
            val dy = target[1] - camera[1]
            val dz = target[2] - camera[2]
            // Example: an offset of (3, 0, 4) gives a distance of 5, and rayBlocked is asked about
            // the first 4.5; any target within 0.5 m is never occluded.
            val distance = sqrt(dx * dx + dy * dy + dz * dz)
            distance > 0.5f &&
                mesh.rayBlocked(
                    camera[0], camera[1], camera[2], dx, dy, dz,
                    distance - 0.5f,
                )
        } catch (exception: Throwable) {
            // A failed ray test counts as not occluded, so a failure leans toward showing the
            // marker.
            Log.w("ArMarkers", "Nie policzyłem okluzji dla $id", exception)
            false
        }

        // Hysteresis turns the raw occluded result into the shown state for this slot at this
        // time, so a single tick does not flip visibility.
        val visible = runtime.hysteresis.decide(slot, occluded, nowMs)
        setMarkerVisible(runtime, id, model, visible)
        if (!visible) hidden += 1
    }

    runtime.tested = tested
    runtime.hidden = hidden
    // Compose state is written only when the number changed, so steady counts trigger no
    // recomposition.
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
        // Replacing happens before the new model loads, so when loading fails the old marker is
        // already gone; the counters passed in the last three positions are decremented through
        // removeMarker.
        removeMarker(
            tracking, runtime, resolvedIds, anchorHolders, heldAnchors,
            placedCountState, supersededCountState, staleCountState, request.id,
        )
    }
    return try {
        // The model asset path and the variant's scale set the loaded model; a failing load throws
        // before any tracking entry is written.
        val model = ModelNode(
            modelInstance = modelLoader.createModelInstance(request.modelAssetPath),
            scaleToUnits = ArMarkerScene.scaleFor(request.variant),
        )
        // The model is a child of the anchor node, which is what lets animateMarkers move it
        // relative to the anchor.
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
        // Only calls with recordResolution add the id, and only once; the test marker passes false
        // and stays out of the list.
        if (recordResolution && !resolvedIds.contains(request.id)) resolvedIds.add(request.id)
        placedCountState.value = placedCountState.value + 1
        vibrateShort(context)
        true
    } catch (exception: Exception) {
        Log.e("ArMarkers", "Nie wczytałem modelu ${request.modelAssetPath}", exception)
        loadFailuresState.value = loadFailuresState.value + 1
        try {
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
    // Returns without creating an anchor when the passed flag is set (refreshScene passes its
    // exiting state) or the id has left the wanted list.
    if (modelLoadingBusy.value || !stillWanted(wantedMarkerIds, request.id)) return
    try {
        // The anchor uses the request's latitude and longitude at the given altitude, with the
        // identity quaternion (0, 0, 0, 1).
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
            // The counter in the stale position rises after a successful WGS84 attach. A failed
            // attach raises both the load-failure counter inside attachMarker and the
            // resolve-failure counter here.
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
 *  rozwiązania trafia do [onTerrainAnchorResolved]. */
internal fun placeMarker(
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
    // Returns early when the passed flag is set, and the add on inflightIds lets only the first of
    // several calls for the same id start an async resolve.
    if (modelLoadingBusy.value) return
    // Pomijamy id, które już jest w trakcie zaczepiania.
    if (!tracking.inflightIds.add(request.id)) return

    // Bez wysokości w żądaniu: 1.6 m poniżej kamery.
    val fallbackAltitude = request.alt ?: (cameraAltitude - 1.6)
    // Height 0.0 above terrain is requested; the callback runs later, once ARCore has resolved the
    // anchor or given up.
    val resolved = try {
        earth.resolveAnchorOnTerrainAsync(
            request.lat, request.lng, 0.0,
            0f, 0f, 0f, 1f,
        ) { anchor, terrainState ->
            onTerrainAnchorResolved(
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
    // When starting the async resolve throws, the id leaves inflight at once and the marker goes
    // straight to a WGS84 anchor. Example: a request with no alt and a camera altitude of 120.0 is
    // placed at 118.4.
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
    // The id leaves inflight before anything else, so a later refresh can start a new attempt for
    // it whatever the outcome here.
    tracking.inflightIds.remove(request.id)
    if (!isExiting(exitingState) && stillWanted(sceneIds, request.id)) {
        // On success the marker is attached as "terrain" and the counter in the placedCount
        // position rises a further time, on top of the rise inside attachMarker; a failed attach
        // raises the failure counter instead.
        if (anchorState == Anchor.TerrainAnchorState.SUCCESS) {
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
            // Any other state detaches whatever anchor came back and retries with a WGS84 anchor
            // at the fallback altitude computed in placeMarker.
            Log.w("ArMarkers", "Terrain anchor dla ${request.id} nie wyszedł: $anchorState")
            runCatching { anchor?.detach() }
            placeMarkerWgs84(
                exitingState, sceneIds, tracking, loader, engine, nodes, anchors, markerIds, runtime,
                anchoredCountState, placedCountState, occludedCountState, context, modelCountState,
                failedCountState, request, earth, heightOffset,
            )
        }
        return
    }
    // Ekran się zamyka albo marker wypadł z zestawu — kotwica niepotrzebna.
    runCatching { anchor?.detach() }
}

// Przelicza zestaw markerów wokół bieżącej pozycji i dokłada/zdejmuje tylko różnicę.
internal fun refreshScene(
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
    // Selection uses the current geospatial pose and the radius. The diff is taken against a copy
    // of the old set before the list is replaced, so it compares the old and new sets.
    val selected = ArMarkerScene.selectForScene(markers, pose.latitude, pose.longitude, radiusM)
    val diff = ArMarkerScene.diff(sceneIds.toList(), selected)
    // The new set is stored before markers are placed or removed, because the WGS84 path and late
    // terrain callbacks test membership in this list. Added ids pass that test, and dropped ids
    // whose callbacks arrive later are detached.
    sceneIds.clear()
    sceneIds.addAll(selected)
    // The position and time of this refresh are stored in the passed holders for the caller to
    // compare against.
    setLastLat(lastLatState, pose.latitude)
    setLastLng(lastLngState, pose.longitude)
    setLastRefreshMs(lastRefreshMsState, nowMs)
    if (diff.toRemove.isNotEmpty()) {
        Log.i("ArMarkers", "Zestaw AR: zdejmuję ${diff.toRemove.size} (${diff.toRemove})")
    }
    for (id in diff.toRemove) {
        removeMarker(
            tracking, runtime, markerIds, nodes, anchors,
            anchoredCountState, placedCountState, occludedCountState, id,
        )
    }
    if (diff.toAdd.isNotEmpty()) {
        Log.i("ArMarkers", "Zestaw AR: dokładam ${diff.toAdd.size} (${diff.toAdd})")
    }
    // Ids with no matching request are skipped silently; the others go through the terrain-first
    // placement.
    for (id in diff.toAdd) {
        val request = requestsById[id]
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
    hintState: MutableState<String?>,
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
    // Needs both a frame and a session from the holder; until then only a hint is shown.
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
    runCatching {
        // The offset is in camera space: ARCore cameras look down negative Z, so this is 2.2 m
        // ahead and 0.35 m below the lens.
        val pose = frame.camera.pose.compose(Pose.makeTranslation(0.0f, -0.35f, -2.2f))
        // Sama pozycja, bez obrotu kamery — klocek stoi prosto.
        val anchor = session.createAnchor(Pose(pose.translation, floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f)))
        val firstId = sceneIds.firstOrNull()
        // Name and coordinates come from the first scene marker, then from the first marker
        // overall; with no markers the name is "Test" and both coordinates are 0.0.
        val request = firstId?.let { requestsById[it] } ?: markers.firstOrNull()
        val name = request?.name ?: "Test"
        val lat = request?.lat ?: 0.0
        val lng = request?.lng ?: 0.0
        // Attached under the fixed id "test" with kind "terrain" and without recording a
        // resolution; a second call replaces the earlier test marker through attachMarker's
        // duplicate check.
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

// Konfiguracja sesji ARCore: Geospatial, geometria budynków (jeśli wspierana) i najlepsza kamera.
internal fun configureSession(cameraInfoState: MutableState<String>, session: Session, config: Config) {
    // An exception from the support query counts as unsupported. Geospatial is asked for only
    // where it is supported, since the session refuses an unsupported mode.
    val streetscape = runCatching {
        session.isGeospatialModeSupported(Config.GeospatialMode.ENABLED)
    }.getOrDefault(false)
    // Streetscape geometry is switched on only together with Geospatial, and plane finding is
    // always off.
    if (streetscape) config.geospatialMode = Config.GeospatialMode.ENABLED
    config.planeFindingMode = Config.PlaneFindingMode.DISABLED
    config.streetscapeGeometryMode = if (streetscape) {
        Config.StreetscapeGeometryMode.ENABLED
    } else {
        Config.StreetscapeGeometryMode.DISABLED
    }
    Log.i("ArMarkers", "Tryb geometrii budynków (okluzja): $streetscape")
    runCatching {
        // Each supported camera configuration becomes an Option holding camera id, texture size
        // and top fps. map keeps the order, so bestIndex's result also indexes the original
        // configuration list.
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
        // With no best index the session keeps its default camera and the debug line says so; if
        // anything in the block throws, the line keeps its earlier text.
        val best = ArCameraConfigMath.bestIndex(options)
        if (best != null) {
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

// Anything ARCore reports besides available/unavailable is shown as an error.
internal fun arVpsStateOf(availability: VpsAvailability): ArVpsState = when (availability) {
    VpsAvailability.AVAILABLE -> ArVpsState.AVAILABLE
    VpsAvailability.UNAVAILABLE -> ArVpsState.UNAVAILABLE
    else -> ArVpsState.ERROR
}

/**
 * Builds the VPS line of the debug panel; only the ERROR case appends the detail text, or "?" when
 * it is null.
 */
private fun vpsDebugLine(state: ArVpsState, detail: String?): String = when (state) {
    ArVpsState.AVAILABLE -> "VPS: dost\u0119pny"
    ArVpsState.UNAVAILABLE -> "VPS: brak pokrycia"
    ArVpsState.ERROR -> "VPS: b\u0142\u0105d (" + (detail ?: "?") + ")"
    ArVpsState.UNCHECKED -> "VPS: \u2014"
}
