// Stand-in for SceneView (a renderer): a node that sits where its ARCore anchor is.
package io.github.sceneview.ar.node

import com.google.android.filament.Engine
import com.google.ar.core.Anchor
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.node.Node

class AnchorNode(val engine: Engine, val anchor: Anchor) : Node() {
    init {
        val (x, y, z) = anchor.pose.translation.toList()
        position = Float3(x, y, z)
    }
}
