package app.valrodex.ar

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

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
