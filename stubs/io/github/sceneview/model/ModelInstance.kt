// Stand-in for SceneView (a renderer): a loaded glTF model, held as the bytes it came from.
package io.github.sceneview.model

import java.nio.ByteBuffer

class ModelInstance(val buffer: ByteBuffer)
