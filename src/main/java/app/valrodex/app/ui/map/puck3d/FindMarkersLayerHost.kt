/*
 * Draws find markers on a Mapbox custom GL layer. The UI side hands over markers, clusters,
 * visibility and the light preset through volatile fields. On each frame, render draws clusters if
 * any exist; otherwise it draws flat pads when markerUsesSprite says so, and otherwise it draws 3D
 * meshes per variant, with soft shadows only when markers are close. Each marker's matrix is the
 * map projection translated to the marker's projected point, raised by terrain elevation, rotated
 * upright and scaled. initialize must succeed before render draws anything; contextLost only
 * forgets GL handles, while deinitialize deletes them.
 */
package app.valrodex.app.ui.map.puck3d

import android.opengl.GLES30
import android.opengl.Matrix
import android.util.Log
import app.valrodex.app.ui.map.FindCluster
import com.mapbox.geojson.Point
import com.mapbox.maps.CustomLayerHost
import com.mapbox.maps.CustomLayerRenderParameters
import com.mapbox.maps.Projection
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.pow

/**
 * Warstwa GL rysująca znaczniki znalezisk jako nieoświetlone meshe
 * kolorowane wierzchołkowo (`FindMarkerGeometry`) z miękkim cieniem
 * pod spodem. Na dalszym zoomie rysowane są płaskie pady, a klastry
 * przez [FindClusterRenderer].
 */
class FindMarkersLayerHost : CustomLayerHost {

    /** `lng`/`lat` WGS84, `variant` klucz `FindMarkerGeometry`
     *  (`find`/`find-done`/`find-focused`). */
    data class Marker(
        val id: String,
        val lng: Double,
        val lat: Double,
        val variant: String = "find"
    )

    /** Zastępuje aktualnie rysowany zbiór markerów. */
    fun updateMarkers(list: List<Marker>) {
        /**
         * Whole-list reference swap: render copies the field into a local once, so a single frame
         * never sees a mix of two lists.
         */
        this.markers = list
    }

    /** Zastępuje listę klastrów; gdy niepusta, rysowana zamiast markerów. */
    fun updateClusters(list: List<FindCluster>) {
        // While the renderer holds any clusters, render draws them and returns before touching
        // markers, pads or shadows.
        clusterRenderer.update(list)
    }

    /** Pokazuje/ukrywa całą warstwę. */
    fun updateVisibility(value: Boolean) {
        // When false, render returns before any GL call, so no state is changed and no repaint is
        // requested.
        this.visible = value
    }

    /**
     * Nocne presety `lightpreset` (night/dusk/dawn) dają słabszy cień
     * i nocne kolory padów znaczników.
     */
    fun setLightPreset(name: String) {
        // Matching is case-insensitive, so "Dusk" and "NIGHT" count as night presets. Any other
        // name, for example "day", selects the day alpha of 0.34.
        val isNightPreset = name.lowercase() in NIGHT_PRESETS
        // The shadow alpha is reassigned on every call, but only its value changes; nothing here
        // is rebuilt.
        shadowAlpha = if (isNightPreset) SHADOW_ALPHA_NIGHT else SHADOW_ALPHA_DAY
        // The pads are flagged only on an actual day/night flip, and they are rebuilt later in
        // drawPads, where the GL context is current. Repeated calls with the same palette
        // therefore cost nothing.
        if (isNightPreset != nightLight) {
            nightLight = isNightPreset
            padsDirty = true
        }
    }

    /** Przebudowuje meshe padów dla aktualnej palety dnia/nocy. */
    private fun rebuildPadMeshes() {
        // One ring colour for the current palette is shared by all variants; only the fill differs
        // per variant.
        val ring = FindMarkerGeometry.padRingColor(nightLight)
        for (variant in VARIANTS) {
            // The old pad's VAO and VBO are deleted before the replacement is uploaded, so palette
            // switches do not leave orphaned GPU buffers.
            padMeshes.remove(variant)?.let { deleteMesh(it) }
            padMeshes[variant] = uploadMesh(
                FindMarkerGeometry.padVertices(padFillFor(variant), ring)
            )
        }
    }

    /** Kolor wypełnienia tarczy wg wariantu. */
    private fun padFillFor(variant: String): String = when (variant) {
        "find-done" -> "#8E9B99"
        "find-focused" -> "#2A9D8F"
        else -> "#E9C46A"
    }

    /**
     * Frees both GL objects of a mesh; this must run with the context that created them current.
     */
    private fun deleteMesh(mesh: Mesh) {
        GLES30.glDeleteVertexArrays(1, intArrayOf(mesh.vao), 0)
        GLES30.glDeleteBuffers(1, intArrayOf(mesh.vbo), 0)
    }

    /**
     * Written from the caller's thread and read on the render thread, hence volatile.
     */
    @Volatile
    private var markers: List<Marker> = emptyList()

    /**
     * Its lifecycle is driven from this host: initialize, contextLost and deinitialize are each
     * forwarded to it.
     */
    private val clusterRenderer = FindClusterRenderer()

    @Volatile
    private var visible: Boolean = true

    /** Czy któryś znacznik jest w kadrze; gdy false — bez wymuszania
     *  kolejnej klatki. */
    private var anyMarkerOnScreen = false

    /** Wywoływany po klatce, gdy animowany znacznik jest w kadrze. */
    var repaintCallback: Runnable? = null

    /**
     * Program handles use 0 for "not built"; deinitialize skips deletion for 0.
     */
    private var meshProgram = 0
    private var shadowProgram = 0

    /**
     * vertices is the float count divided by 6, the number of vertices passed to glDrawArrays.
     */
    private class Mesh(val vao: Int, val vbo: Int, val vertices: Int)

    /** VAO/VBO per wariant. Warianty bez meshu są pomijane. */
    private val meshes = HashMap<String, Mesh>()

    /** Pady znaczników (1 per wariant) — rysowane na niskim zoomie
     *  zamiast pełnych markerów. */
    private val padMeshes = HashMap<String, Mesh>()

    /** Zmieniła się paleta dzień/noc → meshe padów do odbudowy. */
    @Volatile
    private var padsDirty = false

    /** Nocny preset światła → nocne kolory padów. */
    @Volatile
    private var nightLight = false

    /** Quad cienia (wspólny dla markerów). */
    private var shadowVao = 0
    /**
     * shadowVao and shadowVbo stay 0 until uploadShadowQuad runs, and they are reset to 0 on
     * context loss or deinit.
     */
    private var shadowVbo = 0

    /**
     * Uniform locations are fetched once after linking; a name missing from the program yields -1,
     * which glUniform calls ignore.
     */
    private class MeshLocs(program: Int) {
        val uMatrix = GLES30.glGetUniformLocation(program, "u_matrix")
        val uAlpha = GLES30.glGetUniformLocation(program, "u_alpha")
    }

    /**
     * Holds the three uniforms of the shadow program, including the vec2 that stretches the unit
     * quad.
     */
    private class ShadowLocs(program: Int) {
        val uMatrix = GLES30.glGetUniformLocation(program, "u_matrix")
        val uRadius = GLES30.glGetUniformLocation(program, "u_radius")
        val uAlpha = GLES30.glGetUniformLocation(program, "u_alpha")
    }

    /**
     * Both stay null until initialize links both programs; the draw methods return early while
     * they are null.
     */
    private var meshLocs: MeshLocs? = null
    private var shadowLocs: ShadowLocs? = null
    /**
     * Set only at the end of a fully successful initialize, and cleared by contextLost and
     * deinitialize.
     */
    private var initialized = false

    /** Alfa cienia wg aktualnego presetu. */
    @Volatile
    private var shadowAlpha = SHADOW_ALPHA_DAY

    /**
     * Attribute locations 0 and 1 must match the attribute pointers that uploadMesh sets up:
     * position at offset 0 and colour at 12 bytes.
     */
    private val meshVertexShaderSource = """
        #version 300 es
        precision highp float;
        uniform mat4 u_matrix;
        layout(location = 0) in vec3 a_position;
        layout(location = 1) in vec3 a_color;
        out vec3 v_color;
        void main() {
            v_color = a_color;
            gl_Position = u_matrix * vec4(a_position, 1.0);
        }
    """.trimIndent()

    /**
     * A single alpha uniform fades the whole mesh per draw; colours come only from the vertices.
     */
    private val meshFragmentShaderSource = """
        #version 300 es
        precision highp float;
        uniform float u_alpha;
        in vec3 v_color;
        out vec4 fragColor;
        void main() {
            // UNLIT: kolory są wpaletowane w geometrię (jak atlas postaci); żadnego światła,
            // bo znacznik ma wyglądać jak klocek z kreatora, nie jak model oświetlony sceną.
            fragColor = vec4(v_color, u_alpha);
        }
    """.trimIndent()

    /** Cień: quad w lokalnym X/Y skalowany przez `u_radius`. */
    private val shadowVertexShaderSource = """
        #version 300 es
        precision highp float;
        uniform mat4 u_matrix;
        uniform vec2 u_radius;
        layout(location = 0) in vec2 a_corner;
        out vec2 v_corner;
        void main() {
            v_corner = a_corner;
            gl_Position = u_matrix * vec4(a_corner.x * u_radius.x, a_corner.y * u_radius.y, 0.0, 1.0);
        }
    """.trimIndent()

    /**
     * smoothstep with its edges reversed gives full alpha at r ≤ 0.12, falling to zero at r ≥ 1.
     * For example, r = 0.5 gives t ≈ 0.568 and a factor ≈ 0.60, which is about 0.20 at the day
     * alpha of 0.34. The quad corners (r ≈ 1.41) fall to zero and are discarded.
     */
    private val shadowFragmentShaderSource = """
        #version 300 es
        precision highp float;
        uniform float u_alpha;
        in vec2 v_corner;
        out vec4 fragColor;
        void main() {
            float r = length(v_corner);
            float a = u_alpha * smoothstep(1.0, 0.12, r);
            if (a <= 0.003) discard;
            fragColor = vec4(0.05, 0.04, 0.04, a);
        }
    """.trimIndent()

    /**
     * If either program fails, this returns with initialized still false, so render stays a no-op
     * until a later initialize succeeds.
     */
    override fun initialize() {
        meshProgram = buildProgram(meshVertexShaderSource, meshFragmentShaderSource)
        shadowProgram = buildProgram(shadowVertexShaderSource, shadowFragmentShaderSource)
        if (meshProgram == 0 || shadowProgram == 0) {
            Log.e(TAG, "Find-marker shaders failed (mesh=$meshProgram shadow=$shadowProgram)")
            return
        }
        meshLocs = MeshLocs(meshProgram)
        shadowLocs = ShadowLocs(shadowProgram)
        // Each variant gets a full marker mesh and a pad mesh; the pads use whichever day/night
        // palette nightLight holds at this moment.
        for (variant in VARIANTS) {
            meshes[variant] = uploadMesh(
                FindMarkerGeometry.buildVertices(FindMarkerGeometry.boxesForVariant(variant))
            )
            padMeshes[variant] = uploadMesh(
                FindMarkerGeometry.padVertices(padFillFor(variant), FindMarkerGeometry.padRingColor(nightLight))
            )
        }
        // The shared quad is uploaded once and reused for every shadow through u_matrix and
        // u_radius.
        uploadShadowQuad()
        clusterRenderer.initialize()
        initialized = true
        // Logs the vertex count of each uploaded model, which helps spot an empty geometry.
        Log.d(TAG, "Initialized: ${meshes.size} models, vertices=${meshes.values.joinToString(",") { it.vertices.toString() }}")
    }

    /**
     * Uploads interleaved xyz+rgb floats. For example, 36 vertices are 216 floats, which is 864
     * bytes, and give vertices = 36. GL needs a direct buffer in native byte order.
     */
    private fun uploadMesh(data: FloatArray): Mesh {
        val vertexBuffer = ByteBuffer.allocateDirect(data.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(data)
        // put advanced the position to the end; without this rewind, glBufferData would read from
        // the wrong place.
        vertexBuffer.position(0)
        val vaoArr = IntArray(1)
        val vboArr = IntArray(1)
        GLES30.glGenVertexArrays(1, vaoArr, 0)
        GLES30.glGenBuffers(1, vboArr, 0)
        val mesh = Mesh(vaoArr[0], vboArr[0], data.size / 6) // stride = 6 floatów (poz+kolor)
        // The VAO is bound before the buffer and pointer calls so that the attribute layout is
        // recorded in it; draws then only need to bind the VAO.
        GLES30.glBindVertexArray(mesh.vao)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, mesh.vbo)
        GLES30.glBufferData(
            GLES30.GL_ARRAY_BUFFER,
            data.size * 4,
            vertexBuffer,
            GLES30.GL_STATIC_DRAW
        )
        // Stride is 24 bytes (6 floats). Position is at offset 0 and colour at offset 12, matching
        // the layout locations in the vertex shader.
        GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 6 * 4, 0)
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glVertexAttribPointer(1, 3, GLES30.GL_FLOAT, false, 6 * 4, 3 * 4)
        GLES30.glEnableVertexAttribArray(1)
        // The VAO is unbound so that later buffer binds by this or other layers cannot alter it.
        GLES30.glBindVertexArray(0)
        return mesh
    }

    /**
     * Four corners in triangle-strip order form two triangles covering the square [-1,1]². The
     * fragment shader's length(v_corner) is then the distance from the centre.
     */
    private fun uploadShadowQuad() {
        val quad = floatArrayOf(
            -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f
        )
        val buffer = ByteBuffer.allocateDirect(quad.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(quad)
        buffer.position(0)
        val vaoArr = IntArray(1)
        val vboArr = IntArray(1)
        GLES30.glGenVertexArrays(1, vaoArr, 0)
        GLES30.glGenBuffers(1, vboArr, 0)
        shadowVao = vaoArr[0]
        shadowVbo = vboArr[0]
        GLES30.glBindVertexArray(shadowVao)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, shadowVbo)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, quad.size * 4, buffer, GLES30.GL_STATIC_DRAW)
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 2 * 4, 0)
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glBindVertexArray(0)
    }

    /**
     * Runs on the map's GL thread. Only one of clusters, pads or meshes is drawn per frame, chosen
     * in that order of priority.
     */
    override fun render(parameters: CustomLayerRenderParameters) {
        if (!initialized || !visible) return
        // Klastry: rysowane zamiast markerów.
        // Pusta lista = brak klastrów → rysujemy markery.
        if (clusterRenderer.clusters.isNotEmpty()) {
            // Cluster frames skip the marker path entirely, including the repaint request at the
            // end.
            clusterRenderer.draw(parameters)
            return
        }
        // A single read of the volatile list keeps the frame consistent if updateMarkers runs
        // meanwhile.
        val currentMarkers = markers
        if (currentMarkers.isEmpty()) return

        // LOD: na dalszym zoomie płaskie pady zamiast meshy.
        if (FindMarkerGeometry.markerUsesSprite(parameters.zoom, parameters.latitude)) {
            // The pad path returns early, so it never reaches the repaint callback and schedules
            // no extra frames.
            drawPads(parameters, currentMarkers)
            return
        }
        // Reset per frame; noteMarkerVisibility sets it while drawing, and after the GL state is
        // restored it decides whether repaintCallback runs.
        anyMarkerOnScreen = false

        // Milliseconds as a double, taken from the monotonic nanoTime and used as the phase for
        // the spin, bob and alpha animations.
        val nowMs = System.nanoTime() / 1_000_000.0
        val zoom = parameters.zoom
        val latitude = parameters.latitude
        // World size in units is 512·2^zoom; zoom 16 gives 33,554,432. At the equator, that makes
        // one unit ≈ 1.194 m, so metersToWorld ≈ 0.837. At latitude 60° the cosine halves the
        // circumference, and metersToWorld doubles to ≈ 1.675.
        val worldSize = 512.0 * Math.pow(2.0, zoom)
        // Mercator: metry → jednostki świata (zniekształcenie rośnie ku biegunom).
        val metersToWorld = 1.0 /
            ((2.0 * Math.PI * 6378137.0 * Math.cos(latitude * Math.PI / 180.0)) / worldSize)
        // The height from markerWorldHeightMeters is divided by 0.63 to give the factor that
        // matrixFor applies to all three axes; X/Y are converted to world units and Z stays in
        // meters.
        val scale = FindMarkerGeometry.markerWorldHeightMeters(zoom, latitude) / 0.63

        // Obrót/bob/pulsowanie tylko z bliska.
        val animate = FindMarkerGeometry.markerIsClose(zoom, latitude)
        // Away from close range, markers stand still: no spin, no lift, and pulse alpha 1. Only
        // focusedAlpha is computed regardless of distance.
        val spinDegrees = if (animate) FindMarkerGeometry.spinDegrees(nowMs) else 0.0
        val liftMeters = if (animate) FindMarkerGeometry.bobMeters(nowMs) else 0.0
        val pulseAlpha = if (animate) FindMarkerGeometry.blinkAlpha(nowMs).toFloat() else 1f
        val focusedAlpha = FindMarkerGeometry.focusedAlpha(nowMs).toFloat()

        // The map's depth range for this layer is applied before drawing, so markers depth-test
        // against the map's own geometry.
        val depthRange = parameters.depthRange
        val projD = parameters.projectionMatrixArray

        // The enable state is saved because the GL context is shared with the map's other layers;
        // the finally block puts these three flags back.
        val depthTestWasOn = GLES30.glIsEnabled(GLES30.GL_DEPTH_TEST)
        val cullWasOn = GLES30.glIsEnabled(GLES30.GL_CULL_FACE)
        val blendWasOn = GLES30.glIsEnabled(GLES30.GL_BLEND)

        try {
            // Cull wyłączony; test głębi w zakresie głębi podanym przez mapę.
            GLES30.glDisable(GLES30.GL_CULL_FACE)
            // GL_LESS with depth writes on lets meshes hide each other's back parts and be hidden
            // by nearer map geometry; culling is off so open or inward-facing faces still render.
            GLES30.glEnable(GLES30.GL_DEPTH_TEST)
            GLES30.glDepthFunc(GLES30.GL_LESS)
            GLES30.glDepthMask(true)
            GLES30.glDepthRangef(depthRange.min, depthRange.max)
            // Shadows are drawn before the markers so the meshes blend over them; they only appear
            // at close range.
            if (animate) {
                drawShadows(parameters, projD, currentMarkers, metersToWorld, scale, liftMeters)
            }
            drawMarkers(
                parameters, projD, currentMarkers, metersToWorld, scale,
                spinDegrees, liftMeters, pulseAlpha, focusedAlpha, animate
            )
        } finally {
            // Runs even if a draw throws. The depth range and mask are reset to full and writable,
            // then each flag returns to its saved value.
            GLES30.glDepthRangef(0f, 1f)
            GLES30.glDepthMask(true)
            if (depthTestWasOn) GLES30.glEnable(GLES30.GL_DEPTH_TEST) else GLES30.glDisable(GLES30.GL_DEPTH_TEST)
            if (cullWasOn) GLES30.glEnable(GLES30.GL_CULL_FACE) else GLES30.glDisable(GLES30.GL_CULL_FACE)
            if (blendWasOn) GLES30.glEnable(GLES30.GL_BLEND) else GLES30.glDisable(GLES30.GL_BLEND)
        }

        // Odświeżanie tylko, gdy znacznik jest w kadrze.
        if (anyMarkerOnScreen) repaintCallback?.run()
    }

    /**
     * Once any matrix passes markerClipOnScreen, the flag stays true and later calls skip the
     * check for the rest of the frame.
     */
    private fun noteMarkerVisibility(mvp: FloatArray) {
        if (!anyMarkerOnScreen && markerClipOnScreen(mvp)) anyMarkerOnScreen = true
    }

    /** Macierz marker→clip space: przesunięcie do punktu Mercatora →
     *  wysokość terenu + uniesienie → obrót (+90° wokół X, obrót wokół Y)
     *  → skala. */
    private fun matrixFor(
        parameters: CustomLayerRenderParameters,
        projD: DoubleArray,
        marker: Marker,
        metersToWorld: Double,
        scale: Double,
        spinDegrees: Double,
        liftMeters: Float
    ): FloatArray {
        // The projection uses a zoom scale of 2^zoom, so x/y land in the same world units that the
        // map's projection matrix expects.
        val coord = Projection.project(
            Point.fromLngLat(marker.lng, marker.lat),
            2.0.pow(parameters.zoom)
        )
        // Starts from the map projection already translated to the marker's point; the remaining
        // steps are post-multiplied onto it.
        val atMarker = projTranslated(projD, coord.x, coord.y)

        // Without terrain data the elevation is 0, so the marker stands at sea level of the flat
        // map.
        val centerElevation = parameters.elevationData
            ?.getElevation(Point.fromLngLat(marker.lng, marker.lat))
            ?.toFloat() ?: 0f
        // Z translation is in meters, terrain height plus bob lift, which matches the Z scale kept
        // in meters below.
        Matrix.translateM(atMarker, 0, 0f, 0f, centerElevation + liftMeters)

        val rotation = FloatArray(16)
        Matrix.setIdentityM(rotation, 0)
        // Post-multiplying gives Rx(90)·Ry(spin), so vertices spin about the model's Y axis first
        // and are then tipped so that model Y points up along the map's Z.
        Matrix.rotateM(rotation, 0, 90f, 1f, 0f, 0f)
        Matrix.rotateM(rotation, 0, spinDegrees.toFloat(), 0f, 1f, 0f)

        // X/Y w jednostkach świata, Z (wysokość) w metrach.
        val sxy = (metersToWorld * scale).toFloat()
        // X/Y scale converts meters to world units. For example, metersToWorld 0.837 × scale 10
        // gives sxy ≈ 8.37, while Z is scaled by 10 directly.
        val objScale = FloatArray(16)
        Matrix.setIdentityM(objScale, 0)
        Matrix.scaleM(objScale, 0, sxy, sxy, scale.toFloat())

        val trs = FloatArray(16)
        Matrix.multiplyMM(trs, 0, objScale, 0, rotation, 0)

        val result = FloatArray(16)
        // The final order is projection · translate · lift · scale · rotate, so each vertex is
        // rotated first, then scaled, then placed.
        Matrix.multiplyMM(result, 0, atMarker, 0, trs, 0)
        return result
    }

    /**
     * The outer loop goes over VARIANTS and the inner loop over all markers. This gives one VAO
     * bind per variant that has markers, draws in VARIANTS order, and never draws a marker whose
     * variant is not in VARIANTS.
     */
    private fun drawMarkers(
        parameters: CustomLayerRenderParameters,
        projD: DoubleArray,
        currentMarkers: List<Marker>,
        metersToWorld: Double,
        scale: Double,
        spinDegrees: Double,
        liftMeters: Double,
        pulseAlpha: Float,
        focusedAlpha: Float,
        animate: Boolean
    ) {
        val locs = meshLocs ?: return
        GLES30.glUseProgram(meshProgram)
        // Alfa per wariant przez uniform.
        GLES30.glEnable(GLES30.GL_BLEND)
        // Colour is blended by source alpha, while the destination alpha accumulates with factor
        // ONE, so partly transparent markers do not wipe out alpha already in the framebuffer.
        GLES30.glBlendFuncSeparate(
            GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA,
            GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA
        )

        for (variant in VARIANTS) {
            val mesh = meshes[variant] ?: continue
            var bound = false
            for (marker in currentMarkers) {
                if (marker.variant != variant) continue
                // The VAO is bound lazily, only when at least one marker of this variant exists.
                if (!bound) { GLES30.glBindVertexArray(mesh.vao); bound = true }
                val mvp = matrixFor(
                    parameters, projD, marker, metersToWorld, scale, spinDegrees, liftMeters.toFloat()
                )
                // Only animated frames or the focused variant (whose alpha always animates) count
                // toward keeping frames coming; static far markers do not trigger repaints.
                if (animate || variant == "find-focused") noteMarkerVisibility(mvp)
                GLES30.glUniformMatrix4fv(locs.uMatrix, 1, false, mvp, 0)
                // Done markers use a fixed 0.82, focused markers use the animated focus alpha, and
                // the rest use the pulse (1 when not animating).
                GLES30.glUniform1f(
                    locs.uAlpha,
                    when (variant) {
                        "find-done" -> 0.82f
                        "find-focused" -> focusedAlpha
                        else -> pulseAlpha
                    }
                )
                GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, mesh.vertices)
            }
            if (bound) GLES30.glBindVertexArray(0)
        }
        // Only blending is turned off here; render's finally restores the caller's original blend
        // state.
        GLES30.glDisable(GLES30.GL_BLEND)
    }

    /** LOD na dalszym zoomie: płaskie pady zamiast meshy i cieni.
     *  `depthRange 0,0` + GL_ALWAYS → pady zawsze na wierzchu. */
    private fun drawPads(
        parameters: CustomLayerRenderParameters,
        currentMarkers: List<Marker>
    ) {
        val locs = meshLocs ?: return
        // The flag is cleared before rebuilding; this is the one place where a palette change
        // reaches the GPU, because the context is current here.
        if (padsDirty) { padsDirty = false; rebuildPadMeshes() }
        val projD = parameters.projectionMatrixArray
        val metersToWorld = 1.0 /
            ((2.0 * Math.PI * 6378137.0 * Math.cos(parameters.latitude * Math.PI / 180.0)) /
                (512.0 * Math.pow(2.0, parameters.zoom)))

        GLES30.glUseProgram(meshProgram)
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFuncSeparate(
            GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA,
            GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA
        )
        // GL_ALWAYS with a depth range of 0..0 makes every pad fragment pass and write depth 0, so
        // pads cover the map geometry; among pads, later draws win.
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        GLES30.glDepthFunc(GLES30.GL_ALWAYS)
        GLES30.glDepthMask(true)
        GLES30.glDepthRangef(0f, 0f)

        for (variant in VARIANTS) {
            val mesh = padMeshes[variant] ?: continue
            var bound = false
            for (marker in currentMarkers) {
                if (marker.variant != variant) continue
                if (!bound) { GLES30.glBindVertexArray(mesh.vao); bound = true }
                val mvp = padMatrixFor(parameters, projD, marker, metersToWorld)
                GLES30.glUniformMatrix4fv(locs.uMatrix, 1, false, mvp, 0)
                // Pads do not pulse: done pads use 0.82 and every other pad is opaque.
                GLES30.glUniform1f(locs.uAlpha, if (variant == "find-done") 0.82f else 1f)
                GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, mesh.vertices)
            }
            if (bound) GLES30.glBindVertexArray(0)
        }
        // Restores a full, writable depth range and leaves the depth test disabled when returning.
        GLES30.glDisable(GLES30.GL_BLEND)
        // Przywrócenie stanu głębi dla kolejnych warstw.
        GLES30.glDepthMask(true)
        GLES30.glDepthRangef(0f, 1f)
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
    }

    /** Macierz padu: ta sama przestrzeń co `matrixFor`, bez uniesienia
     *  i obrotu wokół Y; skala ekranowa z `FindMarkerGeometry.padPixels`. */
    private fun padMatrixFor(
        parameters: CustomLayerRenderParameters,
        projD: DoubleArray,
        marker: Marker,
        metersToWorld: Double
    ): FloatArray {
        // Same placement as matrixFor but with no lift and no spin; the single 90° tilt lays the
        // pad geometry onto the map plane.
        val point = Point.fromLngLat(marker.lng, marker.lat)
        val coord = Projection.project(point, 2.0.pow(parameters.zoom))
        val atMarker = projTranslated(projD, coord.x, coord.y)

        val centerElevation = parameters.elevationData
            ?.getElevation(point)?.toFloat() ?: 0f
        Matrix.translateM(atMarker, 0, 0f, 0f, centerElevation)

        val rotation = FloatArray(16)
        Matrix.setIdentityM(rotation, 0)
        Matrix.rotateM(rotation, 0, 90f, 1f, 0f, 0f)
        // padPixels(zoom) scales all three axes equally, so the pad's size follows zoom only,
        // unlike the meter-based marker scale.
        val padScale = FindMarkerGeometry.padPixels(parameters.zoom).toFloat()
        val objScale = FloatArray(16)
        Matrix.setIdentityM(objScale, 0)
        Matrix.scaleM(objScale, 0, padScale, padScale, padScale)
        val trs = FloatArray(16)
        Matrix.multiplyMM(trs, 0, objScale, 0, rotation, 0)
        val result = FloatArray(16)
        Matrix.multiplyMM(result, 0, atMarker, 0, trs, 0)
        return result
    }

    /** Cienie — jeden promień na wariant, quad na każdy marker. */
    private fun drawShadows(
        parameters: CustomLayerRenderParameters,
        projD: DoubleArray,
        currentMarkers: List<Marker>,
        metersToWorld: Double,
        scale: Double,
        liftMeters: Double
    ) {
        // Both preset alphas (0.34 and 0.22) pass this threshold; it only skips drawing when the
        // alpha is effectively zero.
        val locs = shadowLocs ?: return
        if (shadowAlpha <= 0.004f) return
        // Stan głębi i blendu przywracany w finally. Cień nie zapisuje głębi.
        try {
            GLES30.glEnable(GLES30.GL_BLEND)
            GLES30.glBlendFuncSeparate(
                GLES30.GL_SRC_ALPHA,
                GLES30.GL_ONE_MINUS_SRC_ALPHA,
                GLES30.GL_ONE,
                GLES30.GL_ONE_MINUS_SRC_ALPHA
            )
            // Depth writes are off, so shadows are still hidden by nearer geometry (the test was
            // enabled by render) but never block the markers drawn after them.
            GLES30.glDepthMask(false)
            GLES30.glUseProgram(shadowProgram)
            GLES30.glBindVertexArray(shadowVao)
            // For each variant, the first matching marker loads the radius from that variant's
            // boxes, the inner loop draws every marker of that variant, and break ends the scan.
            // For example, three "find" markers give one radius upload and three quads.
            for (variant in VARIANTS) {
                if (currentMarkers.isEmpty()) continue
                for (marker in currentMarkers) {
                    if (marker.variant != variant) continue
                    val radius = FindMarkerGeometry.shadowRadius(FindMarkerGeometry.boxesForVariant(variant))
                    GLES30.glUniform2fv(locs.uRadius, 1, radius, 0)
                    for (instance in currentMarkers) {
                        if (instance.variant != variant) continue
                        // Spin is 0 so the shadow does not rotate, and the small fixed lift
                        // replaces the bob, so the shadow stays on the ground while the marker
                        // bobs.
                        val mvp = matrixFor(
                            parameters, projD, instance, metersToWorld, scale,
                            spinDegrees = 0.0, liftMeters = SHADOW_LIFT_METERS
                        )
                        // Post-multiplying Rx(-90) cancels matrixFor's Rx(90), leaving the quad in
                        // the map's horizontal plane, scaled by sxy in X/Y.
                        Matrix.rotateM(mvp, 0, -90f, 1f, 0f, 0f)
                        // A shadow in frame also counts as on screen, so repaints continue while a
                        // shadow is visible.
                        noteMarkerVisibility(mvp)
                        GLES30.glUniformMatrix4fv(locs.uMatrix, 1, false, mvp, 0)
                        GLES30.glUniform1f(locs.uAlpha, shadowAlpha)
                        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
                    }
                    break
                }
            }
            GLES30.glBindVertexArray(0)
        } finally {
            // Depth writes and blending are reset even if a draw throws; render's finally then
            // restores the rest.
            GLES30.glDepthMask(true)
            GLES30.glDisable(GLES30.GL_BLEND)
        }
    }

    /** translate: m[12..15] += m[0..3]*cx + m[4..7]*cy. */
    private fun projTranslated(projD: DoubleArray, cxD: Double, cyD: Double): FloatArray {
        // Computes proj · translate(cx, cy, 0) in double precision, converting to float only at
        // the end. At high zoom the coordinates are large (tens of millions of units at zoom 16),
        // beyond what a float represents to the unit.
        val m = DoubleArray(16)
        for (i in 0 until 16) m[i] = projD[i]
        for (i in 0 until 4) m[12 + i] += projD[i] * cxD + projD[4 + i] * cyD
        val out = FloatArray(16)
        for (i in 0 until 16) out[i] = m[i].toFloat()
        return out
    }

    /**
     * The handles belonged to a context that no longer exists, so they are only forgotten, not
     * deleted. initialize recreates everything, including pads in the current palette, which is
     * why padsDirty is cleared too.
     */
    override fun contextLost() {
        initialized = false
        meshProgram = 0
        meshes.clear()
        padMeshes.clear()
        padsDirty = false
        shadowProgram = 0
        shadowVao = 0
        shadowVbo = 0
        meshLocs = null
        shadowLocs = null
        clusterRenderer.contextLost()
    }

    /**
     * Deletes every GL object this host owns, then zeroes the handles, so a repeated call finds
     * nothing left to delete.
     */
    override fun deinitialize() {
        if (meshProgram != 0) GLES30.glDeleteProgram(meshProgram)
        if (shadowProgram != 0) GLES30.glDeleteProgram(shadowProgram)
        clusterRenderer.deinitialize()
        for ((_, mesh) in meshes) {
            GLES30.glDeleteVertexArrays(1, intArrayOf(mesh.vao), 0)
            GLES30.glDeleteBuffers(1, intArrayOf(mesh.vbo), 0)
        }
        meshes.clear()
        for ((_, mesh) in padMeshes) {
            deleteMesh(mesh)
        }
        padMeshes.clear()
        if (shadowVao != 0) GLES30.glDeleteVertexArrays(1, intArrayOf(shadowVao), 0)
        if (shadowVbo != 0) GLES30.glDeleteBuffers(1, intArrayOf(shadowVbo), 0)
        meshProgram = 0
        shadowProgram = 0
        shadowVao = 0
        shadowVbo = 0
        initialized = false
    }

    /**
     * Returns 0 on any compile or link failure; initialize treats 0 as "do not draw".
     */
    private fun buildProgram(vertexSource: String, fragmentSource: String): Int {
        val vertexShader = compileShader(GLES30.GL_VERTEX_SHADER, vertexSource) ?: return 0
        val fragmentShader = compileShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource) ?: return 0
        val program = GLES30.glCreateProgram()
        GLES30.glAttachShader(program, vertexShader)
        GLES30.glAttachShader(program, fragmentShader)
        GLES30.glLinkProgram(program)
        val linkStatus = IntArray(1)
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0)
        if (linkStatus[0] != GLES30.GL_TRUE) {
            Log.e(TAG, "Link failed: ${GLES30.glGetProgramInfoLog(program)}")
            GLES30.glDeleteProgram(program)
            return 0
        }
        // Po zlinkowaniu program ma własną kopię — obiekty shaderów
        // można usunąć.
        GLES30.glDeleteShader(vertexShader)
        GLES30.glDeleteShader(fragmentShader)
        return program
    }

    /**
     * Returns null on failure after logging the info log and deleting the shader object.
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

    companion object {
        const val TAG = "FindMarkersLayer"
        // Uniesienie quada cienia nad terenem.
        private const val SHADOW_LIFT_METERS = 0.05f

        /** Presety `lightpreset` traktowane jako nocne (słabszy cień,
         *  nocne pady znaczników). */
        private val NIGHT_PRESETS = setOf("night", "dusk", "dawn")

        /** Warianty znaczników, dla których budowane są meshe. */
        val VARIANTS = listOf("find", "find-done", "find-focused")
        /**
         * The day and night shadow alphas are the only two values shadowAlpha takes, switched by
         * setLightPreset.
         */
        private const val SHADOW_ALPHA_DAY = 0.34f
        private const val SHADOW_ALPHA_NIGHT = 0.22f // noc: cień słabszy
    }
}
