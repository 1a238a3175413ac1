// Stand-in for SceneView's AR scene (a device and a renderer): a composable that opens an ARCore
// Session, lets the caller configure it, then at the frame rate of the session's camera config
// updates the session and hands the session and its new frame to onSessionUpdated. A session
// that cannot open or be configured goes to onSessionFailed. It draws nothing.
package io.github.sceneview.ar

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.google.android.filament.Engine
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Session
import io.github.sceneview.environment.Environment
import io.github.sceneview.loaders.EnvironmentLoader
import io.github.sceneview.loaders.ModelLoader
import io.github.sceneview.node.Node
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun ARScene(
    modifier: Modifier,
    engine: Engine,
    modelLoader: ModelLoader,
    environmentLoader: EnvironmentLoader,
    sessionConfiguration: (session: Session, config: Config) -> Unit,
    planeRenderer: Boolean,
    environment: Environment,
    childNodes: List<Node>,
    onSessionFailed: (exception: Exception) -> Unit,
    onSessionUpdated: (session: Session, frame: Frame) -> Unit,
) {
    val context = LocalContext.current
    val configure by rememberUpdatedState(sessionConfiguration)
    val failed by rememberUpdatedState(onSessionFailed)
    val updated by rememberUpdatedState(onSessionUpdated)
    LaunchedEffect(Unit) {
        val session = try {
            Session(context).apply { configure(Config().also { configure(this, it) }) }
        } catch (e: Exception) {
            failed(e)
            return@LaunchedEffect
        }
        // Camera frames come on the main looper's clock at the camera's rate (not display frames:
        // under Robolectric a display-frame loop keeps the main looper from ever going idle).
        withContext(Dispatchers.Main) {
            while (true) {
                delay(1000L / session.cameraConfig.fpsRange.upper)
                updated(session, session.update())
            }
        }
    }
    Box(modifier)
}
