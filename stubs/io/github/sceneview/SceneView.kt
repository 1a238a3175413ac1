// Stand-in for SceneView (a renderer): the 3D view and the remembered engine, loaders and node
// list of a composable scene. The view is a plain Android View that holds its camera, lighting,
// clear options and nodes, and draws nothing.
package io.github.sceneview

import android.content.Context
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import com.google.android.filament.Engine
import com.google.android.filament.IndirectLight
import com.google.android.filament.Renderer
import com.google.android.filament.Skybox
import io.github.sceneview.environment.Environment
import io.github.sceneview.loaders.EnvironmentLoader
import io.github.sceneview.loaders.ModelLoader
import io.github.sceneview.node.CameraNode
import io.github.sceneview.node.Node

@Composable
fun rememberEngine(): Engine = remember { Engine() }

@Composable
fun rememberModelLoader(engine: Engine): ModelLoader {
    val context = LocalContext.current
    return remember(engine, context) { ModelLoader(engine, context) }
}

@Composable
fun rememberEnvironmentLoader(engine: Engine): EnvironmentLoader {
    val context = LocalContext.current
    return remember(engine, context) { EnvironmentLoader(engine, context) }
}

@Composable
fun rememberNodes(): SnapshotStateList<Node> = remember { mutableStateListOf() }

class SceneView(context: Context) : View(context) {
    private val engine = Engine()
    val modelLoader = ModelLoader(engine, context)
    val environmentLoader = EnvironmentLoader(engine, context)
    val renderer = Renderer()
    val cameraNode = CameraNode()
    val childNodes = mutableListOf<Node>()
    var lifecycle: Lifecycle? = null
    var indirectLight: IndirectLight? = null
    var skybox: Skybox? = null

    /** Setting an environment lights the scene with its light and skybox. */
    var environment: Environment = environmentLoader.createEnvironment()
        set(value) {
            field = value
            indirectLight = value.indirectLight
            skybox = value.skybox
        }

    fun addChildNode(node: Node) {
        childNodes += node
    }

    fun removeChildNode(node: Node) {
        childNodes -= node
    }

    fun destroy() {
        childNodes.clear()
        lifecycle = null
    }
}
