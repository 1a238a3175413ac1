package app.valrodex.ar

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import app.valrodex.ar.ui.ArHudTheme
import app.valrodex.core.character.BlockyCharacterTexture
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.network.networkJson

/**
 * Shows AR markers and returns the HUD toggle states, plus a collected marker id if there is one,
 * to the caller as an activity result.
 */
class ArMarkersActivity : ComponentActivity() {
    var markers: List<ArMarkerRequest> = emptyList()

    private var darkUi = false
    private var alertsExpanded by mutableStateOf(false)
    private var minimapExpanded by mutableStateOf(false)
    private var soundEnabled by mutableStateOf(true)
    private var vibrationEnabled by mutableStateOf(true)
    private var radiusM = 300.0
    private var collectedId: String? = null
    private var legPalette: BlockyCharacterTexture.LegPalette =
        BlockyCharacterTexture.legPalette(CharacterAppearance.default)
    private var playerAppearance: CharacterAppearance = CharacterAppearance.default

    private var exitHandled = false

    // True while a system permission dialog is in front of the activity.
    private var awaitingSystemWindow = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Deduplicates by id, keeping the first occurrence, and then caps the list at 120. For
        // example, 150 markers with 40 duplicate ids give 110 markers.
        markers = ArMarkersCodec.decode(intent.getStringExtra(EXTRA_MARKERS))
            .distinctBy { it.id }
            .take(120)
        darkUi = intent.getBooleanExtra(EXTRA_DARK_UI, false)
        // An absent extra becomes false for the alert and minimap panels and true for sound and
        // vibration. createIntent never sets the alerts extra, so launches through it start with
        // alerts collapsed.
        alertsExpanded = alertsExpandedFrom(intent.booleanOrNull(EXTRA_ALERTS_EXPANDED))
        minimapExpanded = minimapExpandedFrom(intent.booleanOrNull(EXTRA_MINIMAP_EXPANDED))
        soundEnabled = signalEnabledFrom(intent.booleanOrNull(EXTRA_SOUND_ENABLED))
        vibrationEnabled = signalEnabledFrom(intent.booleanOrNull(EXTRA_VIBRATION_ENABLED))
        radiusM = ArMarkerScene.sanitizeRadius(intent.getDoubleExtra(EXTRA_RADIUS_M, 300.0))
        val colors =
            ArLegColors.decode(
                intent.legColor(EXTRA_LEG_PANTS),
                intent.legColor(EXTRA_LEG_SHOE),
                intent.legColor(EXTRA_LEG_SOLE),
            )
        legPalette = BlockyCharacterTexture.LegPalette(colors.pants, colors.shoe, colors.sole)
        // A blank or absent appearance falls back to the default.
        playerAppearance =
            intent.getStringExtra(EXTRA_APPEARANCE)
                ?.takeIf { it.isNotBlank() }
                ?.let { CharacterAppearance.fromJson(it) }
                ?: CharacterAppearance.default

        permissionsOk = hasRequiredPermissions()
        if (!permissionsOk) {
            // Set before launching and cleared in the result callback, so arExitFacts reports the
            // dialog for as long as it is open.
            awaitingSystemWindow = true
            permissionLauncher.launch(REQUIRED_PERMISSIONS)
        }

        setContent {
            ArHudTheme(darkUi) {
                ArMarkersScreen(
                    markers = markers,
                    radiusM = radiusM,
                    legPalette = legPalette,
                    playerAppearance = playerAppearance,
                    permissionsOk = permissionsOk,
                    alertsExpanded = alertsExpanded,
                    onAlertsExpandedChange = { alertsExpanded = it },
                    minimapExpanded = minimapExpanded,
                    onMinimapExpandedChange = { minimapExpanded = it },
                    soundEnabled = soundEnabled,
                    onSoundEnabledChange = { soundEnabled = it },
                    vibrationEnabled = vibrationEnabled,
                    onVibrationEnabledChange = { vibrationEnabled = it },
                    onExit = { exitToMap() },
                    onCollect = { id ->
                        collectedId = id
                        deliverResult()
                        finish()
                    },
                    onRequestPermissions = {
                        awaitingSystemWindow = true
                        permissionLauncher.launch(REQUIRED_PERMISSIONS)
                    },
                    exitFactsProvider = ::arExitFacts,
                )
            }
        }
    }

    /**
     * Compose state, so the screen recomposes when the permission callback updates it. It is
     * declared below onCreate, but property initializers run at construction, before onCreate.
     */
    private var permissionsOk by mutableStateOf(false)

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { results ->
            awaitingSystemWindow = false
            // Only camera and fine location must be granted; coarse location is requested but not
            // checked. A permission missing from the results map counts as denied.
            permissionsOk =
                results[Manifest.permission.CAMERA] == true &&
                    results[Manifest.permission.ACCESS_FINE_LOCATION] == true
        }

    internal fun arExitFacts(): ArExitFacts =
        ArExitFacts(
            isChangingConfigurations = isChangingConfigurations,
            isFinishing = isFinishing,
            awaitingSystemWindow = awaitingSystemWindow,
        )

    internal fun exitToMap() {
        // Guards against repeated onExit calls, so the result is set and finish is called only
        // once.
        if (exitHandled) return
        exitHandled = true
        deliverResult()
        finish()
    }

    private fun deliverResult() {
        // Uses the same keys as the input extras, so these values can be passed straight into the
        // next launch.
        val intent = Intent()
            .putExtra(EXTRA_ALERTS_EXPANDED, alertsExpanded)
            .putExtra(EXTRA_MINIMAP_EXPANDED, minimapExpanded)
            .putExtra(EXTRA_SOUND_ENABLED, soundEnabled)
            .putExtra(EXTRA_VIBRATION_ENABLED, vibrationEnabled)
        // The extra is added only after a collect, so its absence means the user exited without
        // collecting.
        collectedId?.let { intent.putExtra(EXTRA_COLLECTED_ID, it) }
        setResult(RESULT_OK, intent)
    }

    private fun hasRequiredPermissions(): Boolean {
        val camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        return camera == PackageManager.PERMISSION_GRANTED && fineLocation == PackageManager.PERMISSION_GRANTED
    }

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

        fun alertsExpandedFrom(stored: Boolean?): Boolean = stored == true

        fun minimapExpandedFrom(stored: Boolean?): Boolean = stored == true

        /**
         * Only an explicit false turns a signal off, so null means enabled.
         */
        fun signalEnabledFrom(stored: Boolean?): Boolean = stored != false

        /**
         * Coarse location is requested along with fine, but granting it alone does not set
         * permissionsOk.
         */
        internal val REQUIRED_PERMISSIONS =
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )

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
 * hasExtra distinguishes an absent color, returned as null, from a stored 0.
 */
private fun Intent.legColor(name: String): Int? =
    if (hasExtra(name)) getIntExtra(name, 0) else null
