// Stand-in for Filament (a renderer): the engine, lights, textures and renderer options the
// scene holds. They keep what they are given and draw nothing.
package com.google.android.filament

import java.nio.ByteBuffer

class Engine

/** Image data as loaded, e.g. the reflections cubemap of an image-based light. */
class Texture(val data: ByteBuffer)

/** Image-based light; 30 000 is Filament's documented default intensity (lux). */
class IndirectLight(val reflectionsTexture: Texture?, val intensity: Float = 30_000f)

class Skybox

class Renderer {
    class ClearOptions {
        var clear = false
        var clearColor = floatArrayOf(0f, 0f, 0f, 0f)
    }

    var clearOptions = ClearOptions()
}
