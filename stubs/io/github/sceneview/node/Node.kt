// Stand-in for SceneView (a renderer): the scene graph nodes. They hold their transform,
// visibility, children and model; nothing is drawn.
package io.github.sceneview.node

import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.model.ModelInstance
import kotlin.math.atan2
import kotlin.math.log2
import kotlin.math.sqrt

open class Node {
    /** Metres, in the parent's frame. */
    var position = Float3()

    /** Euler angles in degrees: pitch about x, yaw about y, roll about z. */
    var rotation = Float3()
    var isVisible = true
    val childNodes = mutableListOf<Node>()

    fun addChildNode(node: Node) {
        childNodes += node
    }

    /** Releases the node; the stand-in holds no GPU resources, so only its children go. */
    fun destroy() {
        childNodes.clear()
    }
}

class ModelNode(val modelInstance: ModelInstance, val scaleToUnits: Float) : Node() {
    /** Whether the model's render layer is shown. */
    var layerShown = true
        private set

    fun setLayerVisible(visible: Boolean) {
        layerShown = visible
    }
}

class CameraNode : Node() {
    /** Exposure value at ISO 100 of the last setExposure. */
    var ev100 = 0f
        private set

    fun setExposure(aperture: Float, shutterSpeed: Float, sensitivity: Float) {
        ev100 = log2(aperture * aperture / shutterSpeed * 100f / sensitivity)
    }

    /** Turns the camera, whose forward axis is -z, to face [target]. */
    fun lookAt(target: Float3) {
        val dx = target.x - position.x
        val dy = target.y - position.y
        val dz = target.z - position.z
        val pitch = Math.toDegrees(atan2(dy, sqrt(dx * dx + dz * dz)).toDouble()).toFloat()
        val yaw = Math.toDegrees(atan2(-dx, -dz).toDouble()).toFloat()
        rotation = Float3(pitch, yaw, 0f)
    }
}
