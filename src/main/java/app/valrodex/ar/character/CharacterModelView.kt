/*
 * Shows a character's appearance either as a 3D model or as a flat drawing. CharacterModelView
 * builds GLB bytes from the appearance off the main thread and loads them into a SceneView created
 * through AndroidView. It then swaps the old model node for the new one. Horizontal drags update a
 * yaw value, and a separate effect applies it to whichever node is current. If loading throws, the
 * view falls back to CharacterThumbnail, which draws rounded boxes on a Canvas in colors parsed
 * from the appearance's hex strings. CharacterAvatar picks one of the two and applies the size and
 * optional circular clip.
 */
package app.valrodex.ar.character

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.valrodex.core.character.BlockyGlb
import app.valrodex.core.model.CharacterAppearance
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.SceneView
import io.github.sceneview.node.ModelNode
import java.nio.ByteBuffer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CharacterModelView(
    appearance: CharacterAppearance,
    modifier: Modifier = Modifier,
    draggable: Boolean = true
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    var sceneView by remember { mutableStateOf<SceneView?>(null) }
    var modelNode by remember { mutableStateOf<ModelNode?>(null) }
    var loadError by remember { mutableStateOf(false) }
    var yaw by remember { mutableFloatStateOf(18f) }

    // Restarts when the appearance changes or when the factory publishes the SceneView; until then
    // sceneView is null and the effect returns without work.
    LaunchedEffect(appearance, sceneView) {
        val view = sceneView ?: return@LaunchedEffect
        try {
            // Only the GLB build moves to Dispatchers.Default; model instance creation and node
            // changes stay on the effect's own context.
            val glb = withContext(Dispatchers.Default) { BlockyGlb.build(view.context, appearance) }
            val modelInstance = view.modelLoader.createModelInstance(ByteBuffer.wrap(glb))
            val newNode = ModelNode(modelInstance = modelInstance, scaleToUnits = 1.35f).apply {
                position = Float3(0f, -0.15f, 0f)
                // Starts the new node at the current yaw so a rebuild keeps the user's rotation
                // instead of snapping back.
                rotation = Float3(y = yaw)
            }
            // The old node is removed only after the new one is ready, so the scene is not left
            // empty during a rebuild; errors here are swallowed so the new node is still added.
            modelNode?.let { old ->
                runCatching { view.removeChildNode(old) }
                runCatching { old.destroy() }
            }
            view.addChildNode(newNode)
            modelNode = newNode
        } catch (e: CancellationException) {
            // A newer appearance restarted the load; that is not a failure.
            throw e
        } catch (_: Throwable) {
            // Nothing in this file sets loadError back to false, so once a load fails the
            // thumbnail stays even if the appearance changes later.
            loadError = true
        }
    }

    // Keyed on modelNode as well as yaw, so a freshly swapped node also picks up the latest drag
    // angle.
    LaunchedEffect(yaw, modelNode) {
        modelNode?.rotation = Float3(y = yaw)
    }

    // Keyed on Unit so it runs only when the composable leaves composition, detaching the node;
    // releasing the SceneView itself is handled in onRelease.
    DisposableEffect(Unit) {
        onDispose {
            sceneView?.let { view ->
                modelNode?.let { node -> runCatching { view.removeChildNode(node) } }
            }
            modelNode = null
        }
    }

    if (loadError) {
        CharacterThumbnail(appearance, modifier, avatarSize = 120.dp, circular = false)
        return
    }

    val gestureModifier = if (draggable) {
        modifier.pointerInput(Unit) {
            detectDragGestures { change, dragAmount ->
                change.consume()
                // Each drag pixel adds 0.45 degrees: yaw 340 plus a 100 px rightward drag gives
                // 385 % 360 = 25. Kotlin's % keeps the sign, so leftward drags can give negative
                // angles, such as 10 - 45 = -35.
                yaw = (yaw + dragAmount.x * 0.45f) % 360f
            }
        }
    } else {
        modifier
    }

    Box(modifier = gestureModifier) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                SceneView(ctx).apply {
                    lifecycle = lifecycleOwner.lifecycle
                    // Publishing the view into state is what lets the loading effect run.
                    sceneView = this
                    setBackgroundColor(AndroidColor.TRANSPARENT)
                    // Puts the camera in front and slightly above, aimed a little below its own
                    // height.
                    cameraNode.position = Float3(0f, 0.55f, 2.4f)
                    cameraNode.lookAt(Float3(0f, 0.45f, 0f))
                }
            },
            onRelease = { view ->
                modelNode?.let { node -> runCatching { view.removeChildNode(node) } }
                modelNode = null
                sceneView = null
                runCatching { view.lifecycle = null }
            }
        )
    }
}

@Composable
fun CharacterThumbnail(
    appearance: CharacterAppearance,
    modifier: Modifier = Modifier,
    avatarSize: Dp = 72.dp,
    circular: Boolean = true,
) {
    val skin = appearance.skin.parseHex()
    val hair = appearance.hair.parseHex()
    val eyes = appearance.eyes.parseHex()
    val base = modifier
        .size(avatarSize)
        .then(if (circular) Modifier.clip(CircleShape) else Modifier)

    Canvas(modifier = base) {
        val w = size.width
        val h = size.height
        // Centers each box at w/2 + xFrac·w horizontally and yFrac·h vertically. For example, with
        // w = h = 100, box(0, 0.26, 0.28, 0.22) is 28×22 with its top-left at (36, 15).
        fun box(xFrac: Float, yFrac: Float, wFrac: Float, hFrac: Float, color: Color) {
            val bw = w * wFrac
            val bh = h * hFrac
            drawRoundRect(
                color = color,
                topLeft = Offset(w / 2f - bw / 2f + w * xFrac, h * yFrac - bh / 2f),
                size = Size(bw, bh),
                cornerRadius = CornerRadius(bw * 0.15f, bh * 0.15f),
            )
        }
        // Later boxes paint over earlier ones, so the hair and eye boxes come last to land on top
        // of the skin box they overlap.
        box(-0.09f, 0.82f, 0.12f, 0.28f, skin)
        box(0.09f, 0.82f, 0.12f, 0.28f, skin)
        box(0f, 0.52f, 0.36f, 0.34f, skin)
        box(-0.26f, 0.50f, 0.10f, 0.28f, skin)
        box(0.26f, 0.50f, 0.10f, 0.28f, skin)
        box(0f, 0.26f, 0.28f, 0.22f, skin)
        box(0f, 0.16f, 0.30f, 0.10f, hair)
        box(-0.06f, 0.26f, 0.05f, 0.04f, eyes)
        box(0.06f, 0.26f, 0.05f, 0.04f, eyes)
    }
}

@Composable
fun CharacterAvatar(
    appearance: CharacterAppearance,
    modifier: Modifier = Modifier,
    avatarSize: Dp = 72.dp,
    showModel: Boolean = false,
    draggable: Boolean = false,
    circular: Boolean = true,
) {
    // Unlike CharacterModelView, draggable defaults to false here, so avatars ignore drags unless
    // a caller asks for them.
    if (showModel) {
        Box(
            modifier = modifier
                .size(avatarSize)
                .then(if (circular) Modifier.clip(CircleShape) else Modifier)
        ) {
            CharacterModelView(
                appearance = appearance,
                modifier = Modifier.fillMaxSize(),
                draggable = draggable
            )
        }
    } else {
        CharacterThumbnail(appearance, modifier, avatarSize, circular)
    }
}

private fun String.parseHex(): Color {
    // Unusable input is normalized with "#888888" as the fallback; any alpha is dropped, and Color
    // defaults to fully opaque.
    val color = AndroidColor.parseColor(CharacterAppearance.normalizeHex(this, "#888888"))
    return Color(
        red = AndroidColor.red(color) / 255f,
        green = AndroidColor.green(color) / 255f,
        blue = AndroidColor.blue(color) / 255f
    )
}
