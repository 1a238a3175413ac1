package app.valrodex.ar

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.SceneView
import io.github.sceneview.node.ModelNode

/**
 * Diagnostyka oświetlenia AR — loguje listę modeli diagnostycznych pod tagiem
 * `ArLightingDiag` i wyświetla ekran diagnostyki.
 */
class ArLightingDiagnosticActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is applied before super.onCreate and setContent, so the window is set up
        // before any content is attached.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        Log.i("ArLightingDiag", "Diagnostyka oświetlenia AR: model=${DIAGNOSTIC_MODELS.map { it.asset }}")
        setContent { ArLightingDiagnosticScreen() }
    }
}

// Diagnostic du pipeline d'éclairage de la vue AR : panneaux SceneView minimalistes
// avec les marqueurs `find` + `route_start`, avec ou sans IBL (via [ArLighting]).
// Log : Logcat, tag `ArLightingDiag`.

private const val TAG = "ArLightingDiag"

/** Marqueurs affichés dans chaque panneau (memes positions avec et sans IBL). */
val DIAGNOSTIC_MODELS = listOf(
    DiagnosticModel(variant = "find", asset = "markers/find.glb", x = -0.6f, y = -0.35f, z = -3.3f),
    DiagnosticModel(variant = "route_start", asset = "markers/route_start.glb", x = 0.55f, y = -0.35f, z = -5.0f),
)

/**
 * Un panneau SceneView minimal avec les marqueurs de diagnostic, avec ou sans IBL,
 * et son libellé en surimpression.
 */
@Composable
fun ArLightingPanel(
    modifier: Modifier,
    withIbl: Boolean,
    label: String,
) {
    val context = LocalContext.current
    // Read here because the AndroidView factory is not composable and cannot read composition
    // locals itself.
    val owner = LocalLifecycleOwner.current
    Box(modifier = modifier) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                SceneView(ctx).apply {
                    // Ties the view's lifecycle to the owner captured at composition.
                    lifecycle = owner.lifecycle
                    // Fond bleu profond opaque.
                    renderer.clearOptions = renderer.clearOptions.apply {
                        // Without clear enabled, clearColor is not applied to the background.
                        clear = true
                        clearColor = PANEL_CLEAR_COLOR
                    }
                    cameraNode.apply {
                        position = Float3(0f, 0f, 0f)
                        // Exposition camera : ouverture, vitesse d'obturation, ISO.
                        setExposure(16.0f, 0.008f, 100.0f)
                    }
                    // withIbl is read only once, when the view is created; later changes to it do
                    // not rebuild the panel.
                    if (withIbl) {
                        environment = ArLighting.arEnvironment(environmentLoader)
                    } else {
                        // Aucun IBL ambiant NI skybox => le fond et le modele ne recoivent
                        // aucune lumiere ambiante.
                        indirectLight = null
                        skybox = null
                    }
                    // Both panels use the same list, so they show the same positions and differ
                    // only in lighting.
                    DIAGNOSTIC_MODELS.forEach { model ->
                        val instance = modelLoader.createModelInstance(model.asset)
                        // L'echelle vient d'ArMarkerScene.scaleFor selon la variante.
                        val node = ModelNode(
                            modelInstance = instance,
                            scaleToUnits = ArMarkerScene.scaleFor(model.variant),
                        )
                        // With the camera at the origin, the markers sit 3.3 and 5.0 units along
                        // -Z.
                        node.position = Float3(model.x, model.y, model.z)
                        addChildNode(node)
                    }
                    Log.i(
                        TAG,
                        "panel withIbl=$withIbl (${context.packageName}) modele=${DIAGNOSTIC_MODELS.size}",
                    )
                }
            },
            onRelease = { it.destroy() },
        )
        // Drawn after the AndroidView in the Box, so the label sits on top of the scene.
        Text(
            text = label,
            modifier = Modifier.padding(6.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Fond bleu profond opaque des panneaux. */
val PANEL_CLEAR_COLOR = floatArrayOf(0.05f, 0.16f, 0.55f, 1f)

/** Dwa panele jeden nad drugim: te same markery z IBL i bez niego. */
@Composable
fun ArLightingDiagnosticScreen() {
    Column(modifier = Modifier.fillMaxSize()) {
        ArLightingPanel(Modifier.weight(1f).fillMaxWidth(), withIbl = true, label = "Z IBL (neutral_ibl.ktx)")
        ArLightingPanel(Modifier.weight(1f).fillMaxWidth(), withIbl = false, label = "Bez IBL")
    }
}
