/*
 * Draws 3D character models for a list of PuckSlot onto a Mapbox map as a custom GL layer. The map
 * calls initialize once per GL context to build the shader program, render on every frame,
 * contextLost when the context dies, and deinitialize at teardown. Each render takes a snapshot of
 * the slots and advances every visible, placed slot, writing its matrix into the slot. It then
 * uploads models not yet on the GPU, frees models no slot uses, and draws every mesh with its
 * animated node matrix. Slots and the night flag may be set from other threads, while gpuModels
 * and all GL state belong to the render thread.
 */
package app.valrodex.puck3d

import android.graphics.BitmapFactory
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import android.util.Log
import com.mapbox.geojson.Point
import com.mapbox.maps.CustomLayerHost
import com.mapbox.maps.CustomLayerRenderParameters
import com.mapbox.maps.Projection
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow

/**
 * Warstwa GL rysująca ludziki [PuckSlot] na mapie: meshe i tekstury sceny modelu, co klatkę
 * animator (klip, emotka, jazda), wygładzony kierunek, skala z [PuckScale], wysokość terenu.
 * Jeden model GPU na [PuckModel.id]; póki coś się animuje, prosi o kolejną klatkę przez
 * [repaintCallback].
 */
class CharacterPucksLayerHost : CustomLayerHost {

    /** Wywoływany po klatce, w której któryś widoczny ludzik się animuje. */
    var repaintCallback: Runnable? = null

    @Volatile
    private var slots: List<PuckSlot> = emptyList()

    /** Nocne presety przyciemniają światło ludzików. */
    @Volatile
    private var night = false

    /**
     * One uploaded mesh. It holds its vertex array, the four buffers from uploadMesh (position,
     * normal, texcoord, index) and the count for the draw call: the index count if indexed, else
     * the vertex count. It also keeps the source mesh for its node and material data.
     */
    private class GpuMesh(val vao: Int, val buffers: IntArray, val count: Int, val indexed: Boolean, val mesh: PuckMesh)

    /**
     * textures is indexed like scene.textureImages. An entry of 0 marks an image that failed to
     * decode, and its meshes draw untextured.
     */
    private class GpuModel(val meshes: List<GpuMesh>, val textures: IntArray)

    /** Modele GPU po [PuckModel.id] — tylko wątek renderu. */
    private val gpuModels = HashMap<String, GpuModel>()

    /**
     * 0 means there is no usable program: before initialize, after a failed build, or after
     * contextLost. render then still advances slots and uploads models but skips draw.
     */
    private var program = 0
    /**
     * Filled by initialize and -1 until then. GL ignores uniform calls made at location -1.
     */
    private var uMvp = -1
    private var uNode = -1
    private var uColor = -1
    private var uTex = -1
    private var uHasTex = -1
    private var uUnlit = -1
    private var uCutoff = -1
    private var uLight = -1

    /**
     * System.nanoTime of the previous render. 0 marks the next frame as the first, which gets a dt
     * of 0.
     */
    private var lastFrameNs = 0L

    /**
     * Scratch matrices shared by all slots and reused every frame, so advance and draw must not
     * run on two threads at once.
     */
    private val nodeMvp = FloatArray(16)
    private val tmpA = FloatArray(16)
    private val tmpB = FloatArray(16)

    /** Zastępuje rysowany zbiór ludzików. */
    fun setSlots(list: List<PuckSlot>) {
        slots = list
    }

    fun slotCount(): Int = slots.size

    fun gpuModelCount(): Int = gpuModels.size

    fun setLightPreset(name: String) {
        // The match ignores case, so "Night" or "DUSK" also counts. Any other name turns night
        // off.
        night = name.lowercase() in NIGHT_PRESETS
    }

    /**
     * Positions go through the full u_mvp (the slot's base matrix times the node matrix). Normals
     * go only through the node matrix's upper 3x3, so lighting stays in model space whatever the
     * map heading. Attribute locations 0 to 2 match the ones uploadMesh binds.
     */
    private val vertexShaderSource = """
        #version 300 es
        precision highp float;
        uniform mat4 u_mvp;
        uniform mat4 u_node;
        layout(location = 0) in vec3 a_position;
        layout(location = 1) in vec3 a_normal;
        layout(location = 2) in vec2 a_uv;
        out vec3 v_normal;
        out vec2 v_uv;
        void main() {
            v_normal = mat3(u_node) * a_normal;
            v_uv = a_uv;
            gl_Position = u_mvp * vec4(a_position, 1.0);
        }
    """.trimIndent()

    /**
     * The base colour is the material factor, times the texture when one is bound. Fragments with
     * alpha below u_cutoff are dropped; a cutoff of 0 drops nothing. The lit shade is u_light.x
     * plus u_light.y times diffuse, and u_unlit of 1 forces the shade to 1.
     */
    private val fragmentShaderSource = """
        #version 300 es
        precision highp float;
        uniform vec4 u_color;
        uniform sampler2D u_tex;
        uniform float u_hasTex;
        uniform float u_unlit;
        uniform float u_cutoff;
        uniform vec2 u_light;
        in vec3 v_normal;
        in vec2 v_uv;
        out vec4 fragColor;
        void main() {
            vec4 base = u_color;
            if (u_hasTex > 0.5) base *= texture(u_tex, v_uv);
            if (base.a < u_cutoff) discard;
            // Model space is Y-up: light from above and in front.
            float diffuse = max(dot(normalize(v_normal), normalize(vec3(0.3, 0.8, 0.5))), 0.0);
            float shade = mix(u_light.x + u_light.y * diffuse, 1.0, u_unlit);
            fragColor = vec4(base.rgb * shade, base.a);
        }
    """.trimIndent()

    /**
     * Called on the render thread for each new GL context. Resetting lastFrameNs stops the first
     * frame afterwards from advancing animations by the whole gap.
     */
    override fun initialize() {
        program = buildProgram(vertexShaderSource, fragmentShaderSource)
        lastFrameNs = 0L
        // On failure the uniform locations are left as they were, but program stays 0, so draw is
        // never called.
        if (program == 0) {
            Log.e(TAG, "Character puck shaders failed")
            return
        }
        uMvp = GLES30.glGetUniformLocation(program, "u_mvp")
        uNode = GLES30.glGetUniformLocation(program, "u_node")
        uColor = GLES30.glGetUniformLocation(program, "u_color")
        uTex = GLES30.glGetUniformLocation(program, "u_tex")
        uHasTex = GLES30.glGetUniformLocation(program, "u_hasTex")
        uUnlit = GLES30.glGetUniformLocation(program, "u_unlit")
        uCutoff = GLES30.glGetUniformLocation(program, "u_cutoff")
        uLight = GLES30.glGetUniformLocation(program, "u_light")
    }

    override fun render(parameters: CustomLayerRenderParameters) {
        // Local snapshot: setSlots may swap the list from another thread mid-frame.
        val current = slots
        val now = System.nanoTime()
        // The first frame (and the first after a context loss) advances nothing; a stall counts
        // as at most 100 ms.
        val dt = if (lastFrameNs == 0L) 0f else ((now - lastFrameNs) / 1e9).toFloat().coerceIn(0f, MAX_DT_S)
        lastFrameNs = now

        // Records whether any drawn slot still wants frames. Hidden or unplaced slots are neither
        // advanced nor drawn, so their animators stay frozen.
        var animating = false
        val drawn = ArrayList<PuckSlot>(current.size)
        for (slot in current) {
            if (!slot.visible || !slot.hasPosition) continue
            if (advance(slot, parameters, dt)) animating = true
            drawn += slot
        }
        // GPU models live as long as a slot uses them; one upload per model id.
        gpuModels.keys.filter { id -> current.none { it.model.id == id } }.forEach { id ->
            gpuModels.remove(id)?.let(::deleteModel)
        }
        // Models upload lazily on first visible use. Eviction checks every current slot, visible
        // or not, so a model that is only hidden keeps its GPU copy.
        for (slot in drawn) gpuModels.getOrPut(slot.model.id) { uploadModel(slot.model.scene) }

        // Models are uploaded even while program is 0; drawing waits for a valid program.
        if (program != 0 && drawn.isNotEmpty()) draw(drawn, parameters)
        // Runs after draw, so a new frame is requested only while some slot animates, turns or
        // follows the camera. With nothing moving, the layer stops asking for repaints.
        if (animating) repaintCallback?.run()
    }

    /**
     * One frame of [slot]: animator, eased heading, world position, size and the base matrix
     * (projection → point on the map at terrain height → heading → model stood up → scale).
     * True while the slot still needs frames.
     */
    private fun advance(slot: PuckSlot, parameters: CustomLayerRenderParameters, dt: Float): Boolean {
        slot.animator.advance(dt)

        // Shortest signed turn, in the range [-180, 180). With target 10° and current 350°: (-340
        // % 360 + 540) % 360 - 180 = 200 - 180 = 20. The puck therefore turns +20° through north
        // rather than -340°.
        val delta = ((slot.headingTargetDeg - slot.headingNowDeg) % 360f + 540f) % 360f - 180f
        val turning = abs(delta) > HEADING_SNAP_DEG
        // The ease does not depend on frame rate: each frame closes 1 - e^(-8·dt) of the gap,
        // about 12% at dt 0.016 s. Within 0.5° the heading snaps to the target and no longer
        // counts as turning. A dt of 0 leaves the heading unchanged.
        slot.headingNowDeg = if (turning) {
            (slot.headingNowDeg + delta * (1f - exp(-HEADING_EASE * dt)) + 360f) % 360f
        } else {
            slot.headingTargetDeg
        }

        val zoom = parameters.zoom
        val point = Point.fromLngLat(slot.lng, slot.lat)
        // World coordinates at a scale of 2^zoom, the space the layer's projection matrix works
        // in. The values grow with zoom, which is why the matrix below is built in double.
        val world = Projection.project(point, 2.0.pow(zoom))
        slot.worldX = world.x
        slot.worldY = world.y
        // The inverse of meters per world pixel at this latitude. It turns meter sizes into world
        // units for X and Y.
        slot.pixelsPerMeter = 1.0 / PuckScale.metersPerWorldPixel(zoom, slot.lat)
        // A fixed on-screen height (the AR mini-map) wins over the zoom-dependent size.
        slot.sizeMeters = if (slot.screenHeightPx > 0.0) {
            PuckScale.metersForPixelHeight(slot.screenHeightPx, zoom, slot.lat)
        } else {
            PuckScale.sizeMeters(zoom)
        }
        // Terrain height under the puck, or 0 when the map has no elevation data.
        slot.elevationMeters = parameters.elevationData?.getElevation(point)?.toFloat() ?: 0f

        // mvpBase is stored in the slot, and draw reuses it for every mesh of that slot.
        val m = slot.mvpBase
        val proj = parameters.projectionMatrixArray
        // Built in double: world coordinates exceed float precision at street zoom.
        for (i in 0 until 16) tmpA[i] = proj[i].toFloat()
        // Folds translate(worldX, worldY, elevation) into column 3 of the projection: column 3
        // becomes P·(x, y, z, 1), summed in double and cast to float once. The later float
        // multiplies then never see the large world coordinates.
        for (i in 0 until 4) {
            tmpA[12 + i] = (proj[12 + i] + proj[i] * slot.worldX + proj[4 + i] * slot.worldY +
                proj[8 + i] * slot.elevationMeters).toFloat()
        }
        // X/Y in world units, Z (up) in meters.
        val sxy = (slot.sizeMeters * slot.pixelsPerMeter).toFloat()
        // Z is scaled by meters alone, because the projection's Z axis is already in meters. X and
        // Y need meters times pixels per meter.
        Matrix.scaleM(tmpA, 0, sxy, sxy, slot.sizeMeters.toFloat())
        Matrix.setIdentityM(tmpB, 0)
        // Heading clockwise from north; +90° about X turns the model's Y-up into the map's Z-up
        // and its +Z front toward north.
        Matrix.rotateM(tmpB, 0, slot.headingNowDeg, 0f, 0f, 1f)
        Matrix.rotateM(tmpB, 0, 90f, 1f, 0f, 0f)
        // Base = projection · translate · scale · heading · stand-up. A model vertex is therefore
        // stood up first, then turned, then scaled and placed.
        Matrix.multiplyMM(m, 0, tmpA, 0, tmpB, 0)

        // A slot with followCamera set keeps requesting frames even while it stands still.
        return slot.animator.needsFrames || turning || slot.followCamera
    }

    private fun draw(drawn: List<PuckSlot>, parameters: CustomLayerRenderParameters) {
        // The map shares this GL context. The three enable flags changed here are saved and
        // restored in finally, and the depth range is put back to 0..1.
        val depthTestWasOn = GLES30.glIsEnabled(GLES30.GL_DEPTH_TEST)
        val cullWasOn = GLES30.glIsEnabled(GLES30.GL_CULL_FACE)
        val blendWasOn = GLES30.glIsEnabled(GLES30.GL_BLEND)
        try {
            GLES30.glUseProgram(program)
            // With culling off, both faces of every triangle are drawn whatever their winding.
            GLES30.glDisable(GLES30.GL_CULL_FACE)
            GLES30.glEnable(GLES30.GL_DEPTH_TEST)
            // LEQUAL with depth writes on lets the characters hide their own far parts, within the
            // depth range the map gives this layer.
            GLES30.glDepthFunc(GLES30.GL_LEQUAL)
            GLES30.glDepthMask(true)
            GLES30.glDepthRangef(parameters.depthRange.min, parameters.depthRange.max)
            GLES30.glEnable(GLES30.GL_BLEND)
            // Colour uses straight alpha blending. Alpha uses ONE, ONE_MINUS_SRC_ALPHA, so the
            // stored alpha becomes srcA + dstA·(1 - srcA).
            GLES30.glBlendFuncSeparate(
                GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA,
                GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA,
            )
            // At night the shade runs from 0.42 (facing away from the light) to 0.80 (facing it).
            // By day it runs from 0.55 to 1.10.
            if (night) GLES30.glUniform2f(uLight, 0.42f, 0.38f) else GLES30.glUniform2f(uLight, 0.55f, 0.55f)
            GLES30.glUniform1i(uTex, 0)
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
            for (slot in drawn) {
                // A slot whose model is missing from gpuModels is skipped without error.
                val gpu = gpuModels[slot.model.id] ?: continue
                for (g in gpu.meshes) {
                    // The animated global transform of the mesh's node. A node the animator has no
                    // matrix for is drawn with the identity.
                    val node = slot.animator.globalMatrix(g.mesh.nodeIndex) ?: IDENTITY
                    Matrix.multiplyMM(nodeMvp, 0, slot.mvpBase, 0, node, 0)
                    GLES30.glUniformMatrix4fv(uMvp, 1, false, nodeMvp, 0)
                    GLES30.glUniformMatrix4fv(uNode, 1, false, node, 0)
                    val c = g.mesh.materialBaseColorFactor
                    // Missing blue or alpha components default to 1.
                    GLES30.glUniform4f(uColor, c[0], c[1], c.getOrElse(2) { 1f }, c.getOrElse(3) { 1f })
                    // An index outside textures, such as a negative one, binds 0, which also turns
                    // u_hasTex off.
                    val tex = gpu.textures.getOrElse(g.mesh.materialTextureIndex) { 0 }
                    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex)
                    GLES30.glUniform1f(uHasTex, if (tex != 0) 1f else 0f)
                    GLES30.glUniform1f(uUnlit, if (g.mesh.materialUnlit) 1f else 0f)
                    // Only mask-mode materials discard below their cutoff. All other modes pass 0,
                    // so nothing is discarded.
                    GLES30.glUniform1f(uCutoff, if (g.mesh.materialAlphaMode == ALPHA_MASK) g.mesh.materialAlphaCutoff else 0f)
                    GLES30.glBindVertexArray(g.vao)
                    if (g.indexed) {
                        // Indices were uploaded as 32-bit ints, which matches GL_UNSIGNED_INT.
                        // Offset 0 points into the element buffer recorded in the bound VAO.
                        GLES30.glDrawElements(GLES30.GL_TRIANGLES, g.count, GLES30.GL_UNSIGNED_INT, 0)
                    } else {
                        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, g.count)
                    }
                }
            }
            // Leaves none of this layer's VAOs or textures bound for the map's own drawing.
            GLES30.glBindVertexArray(0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        } finally {
            GLES30.glDepthRangef(0f, 1f)
            if (depthTestWasOn) GLES30.glEnable(GLES30.GL_DEPTH_TEST) else GLES30.glDisable(GLES30.GL_DEPTH_TEST)
            if (cullWasOn) GLES30.glEnable(GLES30.GL_CULL_FACE) else GLES30.glDisable(GLES30.GL_CULL_FACE)
            if (blendWasOn) GLES30.glEnable(GLES30.GL_BLEND) else GLES30.glDisable(GLES30.GL_BLEND)
        }
    }

    private fun uploadModel(scene: PuckScene): GpuModel {
        val textures = IntArray(scene.textureImages.size)
        // All handles are generated first, so textures[i] lines up with material texture index i.
        if (textures.isNotEmpty()) GLES30.glGenTextures(textures.size, textures, 0)
        scene.textureImages.forEachIndexed { i, bytes ->
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: run {
                GLES30.glDeleteTextures(1, textures, i)
                textures[i] = 0
                return@forEachIndexed
            }
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[i])
            // Nearest filtering keeps the blocky atlas crisp.
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
            // Uploads only level 0 and makes no mipmaps. The NEAREST minification filter needs
            // none.
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0)
            // The pixels are on the GPU after texImage2D, so the bitmap is freed at once.
            bitmap.recycle()
        }
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        // Each mesh gets its own VAO and buffers and refers to the model's textures by index.
        val meshes = scene.meshes.map { uploadMesh(it) }
        return GpuModel(meshes, textures)
    }

    private fun uploadMesh(mesh: PuckMesh): GpuMesh {
        val vao = IntArray(1)
        val buffers = IntArray(4)
        GLES30.glGenVertexArrays(1, vao, 0)
        // All four buffers are generated even when normals, UVs or indices are absent, so
        // deleteModel always frees the same set.
        GLES30.glGenBuffers(4, buffers, 0)
        GLES30.glBindVertexArray(vao[0])
        attribute(buffers[0], 0, 3, mesh.positions)
        // Without normals the attribute array stays disabled and GL uses the constant (0,1,0). Its
        // dot with the shader's light direction gives a fixed diffuse of about 0.81.
        mesh.normals?.let { attribute(buffers[1], 1, 3, it) } ?: GLES30.glVertexAttrib3f(1, 0f, 1f, 0f)
        mesh.texCoords?.let { attribute(buffers[2], 2, 2, it) } ?: GLES30.glVertexAttrib2f(2, 0f, 0f)
        val indices = mesh.indices
        if (indices != null) {
            // A direct buffer in native byte order, as GL reads its memory directly. position(0)
            // makes GL read from the start.
            val data = ByteBuffer.allocateDirect(indices.size * 4).order(ByteOrder.nativeOrder()).asIntBuffer().put(indices)
            data.position(0)
            GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, buffers[3])
            GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, indices.size * 4, data, GLES30.GL_STATIC_DRAW)
        }
        GLES30.glBindVertexArray(0)
        // Indexed meshes draw indexCount elements; the others draw vertexCount vertices from the
        // position buffer.
        return if (indices != null) GpuMesh(vao[0], buffers, mesh.indexCount, true, mesh)
        else GpuMesh(vao[0], buffers, mesh.vertexCount, false, mesh)
    }

    private fun attribute(buffer: Int, location: Int, size: Int, values: FloatArray) {
        // Values are tightly packed, so the stride is size × 4 bytes: 12 for positions, 8 for UVs.
        val data = ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(values)
        data.position(0)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, buffer)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, values.size * 4, data, GLES30.GL_STATIC_DRAW)
        // Must run while the mesh's VAO is bound, because the pointer and the enable are recorded
        // in that VAO.
        GLES30.glVertexAttribPointer(location, size, GLES30.GL_FLOAT, false, size * 4, 0)
        GLES30.glEnableVertexAttribArray(location)
    }

    private fun deleteModel(model: GpuModel) {
        for (g in model.meshes) {
            // Deleting a VAO does not free its buffers, so both are deleted.
            GLES30.glDeleteVertexArrays(1, intArrayOf(g.vao), 0)
            GLES30.glDeleteBuffers(g.buffers.size, g.buffers, 0)
        }
        // glDeleteTextures ignores the 0 entries left by failed images.
        if (model.textures.isNotEmpty()) GLES30.glDeleteTextures(model.textures.size, model.textures, 0)
    }

    /**
     * Resetting lastFrameNs below makes the first frame on the new context advance nothing.
     */
    override fun contextLost() {
        // GL objects died with the context: forget the handles, upload again after initialize.
        program = 0
        gpuModels.clear()
        lastFrameNs = 0L
    }

    /**
     * Unlike contextLost, this frees every model and the program through GL before dropping the
     * handles.
     */
    override fun deinitialize() {
        gpuModels.values.forEach(::deleteModel)
        gpuModels.clear()
        if (program != 0) GLES30.glDeleteProgram(program)
        program = 0
    }

    private fun buildProgram(vertexSource: String, fragmentSource: String): Int {
        // Returns 0 if either shader fails to compile or the link fails. Callers treat 0 as no
        // program.
        val vertexShader = compileShader(GLES30.GL_VERTEX_SHADER, vertexSource) ?: return 0
        val fragmentShader = compileShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource) ?: return 0
        val program = GLES30.glCreateProgram()
        GLES30.glAttachShader(program, vertexShader)
        GLES30.glAttachShader(program, fragmentShader)
        GLES30.glLinkProgram(program)
        val linkStatus = IntArray(1)
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0)
        // Shaders may be deleted once linking has run; GL keeps them alive while they are attached
        // to the program.
        GLES30.glDeleteShader(vertexShader)
        GLES30.glDeleteShader(fragmentShader)
        if (linkStatus[0] != GLES30.GL_TRUE) {
            Log.e(TAG, "Link failed: ${GLES30.glGetProgramInfoLog(program)}")
            GLES30.glDeleteProgram(program)
            return 0
        }
        return program
    }

    /**
     * Returns null on a failed compile, after logging the info log and deleting the shader.
     */
    private fun compileShader(type: Int, source: String): Int? {
        val shaderId = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shaderId, source)
        GLES30.glCompileShader(shaderId)
        val compileStatus = IntArray(1)
        GLES30.glGetShaderiv(shaderId, GLES30.GL_COMPILE_STATUS, compileStatus, 0)
        if (compileStatus[0] != GLES30.GL_TRUE) {
            Log.e(TAG, "Compile failed: ${GLES30.glGetShaderInfoLog(shaderId)}")
            GLES30.glDeleteShader(shaderId)
            return null
        }
        return shaderId
    }

    private companion object {
        const val TAG = "CharacterPucksLayer"
        const val MAX_DT_S = 0.1f
        /** Heading ease rate (1/s) and the gap below which it snaps to the target. */
        const val HEADING_EASE = 8f
        const val HEADING_SNAP_DEG = 0.5f
        const val ALPHA_MASK = 1
        val NIGHT_PRESETS = setOf("night", "dusk", "dawn")
        /**
         * Used for meshes whose node has no animator matrix; never modified.
         */
        val IDENTITY = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    }
}
