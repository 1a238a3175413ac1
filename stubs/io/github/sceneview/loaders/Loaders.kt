// Stand-in for SceneView (a renderer): the model and environment loaders. They read the files
// they are pointed at (app assets or a buffer), fail where a file is missing, and hold the bytes.
package io.github.sceneview.loaders

import android.content.Context
import com.google.android.filament.Engine
import com.google.android.filament.IndirectLight
import com.google.android.filament.Texture
import io.github.sceneview.environment.Environment
import io.github.sceneview.model.ModelInstance
import java.nio.ByteBuffer

private fun Context.readAsset(path: String): ByteBuffer = ByteBuffer.wrap(assets.open(path).use { it.readBytes() })

class ModelLoader(val engine: Engine, private val context: Context) {
    fun createModelInstance(assetFileLocation: String): ModelInstance = ModelInstance(context.readAsset(assetFileLocation))

    fun createModelInstance(buffer: ByteBuffer): ModelInstance = ModelInstance(buffer)
}

class EnvironmentLoader(val engine: Engine, private val context: Context) {
    /** An image-based light from a KTX1 file in the assets; no skybox. */
    fun createKTX1Environment(iblKtxFileLocation: String): Environment =
        Environment(IndirectLight(Texture(context.readAsset(iblKtxFileLocation))), skybox = null)

    /** An environment with neither light nor skybox. */
    fun createEnvironment(): Environment = Environment(indirectLight = null, skybox = null)
}
