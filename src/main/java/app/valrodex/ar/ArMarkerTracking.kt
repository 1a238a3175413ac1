package app.valrodex.ar

import com.google.ar.core.Anchor
import io.github.sceneview.ar.node.AnchorNode
import io.github.sceneview.node.ModelNode

/**
 * The mutable maps tracked for the lifetime of one AR session, kept in one
 * place. The ARCore/SceneView objects themselves are owned by SceneView;
 * this just tracks them by id.
 */
internal class ArMarkerTracking {
    /** Live anchor nodes by id. */
    val nodeById = HashMap<String, AnchorNode>()

    /** ARCore anchors by id. */
    val anchorById = HashMap<String, Anchor>()

    /** Which placement kind ([KIND_TERRAIN] or [KIND_WGS84]) owns each anchor. */
    val kindById = HashMap<String, String>()

    /** Model nodes by id. */
    val modelById = HashMap<String, ModelNode>()

    /** Variant by id. */
    val variantById = HashMap<String, String>()

    /** Ids currently in flight. */
    val inflightIds = HashSet<String>()

    /**
     * HashMap and HashSet are not synchronised, so all of these maps and the in-flight set must be
     * read and written from a single thread.
     */
    companion object {
        const val KIND_TERRAIN = "terrain"
        const val KIND_WGS84 = "wgs84"
    }
}
