/*
 * Draws route-planning markers into the map's own GL context as a custom layer. Other threads hand
 * over the marker list, visibility and light preset through volatile fields, and the GL thread
 * reads them in render. initialize must run first: it compiles two programs and uploads a model
 * mesh and a pad mesh for each state, plus one shared shadow quad. render then takes one of two
 * paths by zoom: flat pads, or a shadow pass followed by a model pass with the prior GL flags
 * restored afterwards. contextLost drops GL handles without deleting them, while deinitialize
 * deletes them.
 */
package app.valrodex.app.ui.map.puck3d

import android.opengl.GLES30
import android.opengl.Matrix
import android.util.Log
import com.mapbox.geojson.Point
import com.mapbox.maps.CustomLayerHost
import com.mapbox.maps.CustomLayerRenderParameters
import com.mapbox.maps.Projection
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.pow

/**
 * Route-planning markers drawn as one [CustomLayerHost]: floating 3D models
 * with ground shadows at wider zoom, flat ground pads close in.
 */
class RouteMarkersLayerHost : CustomLayerHost {

    /**
     * A marker's state selects its mesh, pad, shadow radius, alpha and pulse; every draw loop
     * walks RouteMarkerGeometry.STATES and matches marker.state against it.
     */
    data class Marker(val key: String, val lng: Double, val lat: Double, val state: String)

    /**
     * Replaced as a whole from any thread; render reads it once into a local, so one frame sees a
     * single list even if updateMarkers runs meanwhile.
     */
    @Volatile private var markers: List<Marker> = emptyList()
    /**
     * When false, render returns before any GL call, so nothing is drawn and no repaint is
     * requested.
     */
    @Volatile private var visible = true
    /** Ground shadow alpha for the active light preset (day/night). */
    @Volatile private var shadowAlpha = SHADOW_ALPHA_DAY
    /** Set via [setLightPreset]; pad meshes are rebuilt with the matching
     * ring color ([rebuildPadMeshes]) on the GL thread next frame. */
    @Volatile private var nightLight = false
    /**
     * Raised by setLightPreset and cleared by drawPads on the GL thread, because GL buffers can
     * only be rebuilt there.
     */
    @Volatile private var padsDirty = false

    /** Invoked after a frame in which any marker model was on screen, so the
     * pulse/bob animation keeps running. */
    var repaintCallback: Runnable? = null

    /**
     * Reset at the start of each model frame and set by noteMarkerVisibility; it is read only
     * after both passes have run.
     */
    private var anyMarkerOnScreen = false

    /**
     * Stores the reference as given; render picks it up on its next frame.
     */
    fun updateMarkers(list: List<Marker>) { markers = list }
    fun updateVisibility(value: Boolean) { visible = value }

    /** Night presets lower the shadow alpha and switch the pad ring color. */
    fun setLightPreset(name: String) {
        // The match ignores case, so "Dusk" or "NIGHT" count as night; any other name is day.
        val night = name.lowercase() in NIGHT_PRESETS
        shadowAlpha = if (night) SHADOW_ALPHA_NIGHT
        else SHADOW_ALPHA_DAY
        // Only a day/night transition marks pads dirty, so repeated calls with the same kind of
        // preset cause no GL work.
        if (night != nightLight) {
            nightLight = night
            padsDirty = true
        }
    }

    /** GL thread only: re-bake pad meshes with the current ring color,
     * keeping each state's pad color. */
    private fun rebuildPadMeshes() {
        // Only the rim depends on the light; each pad's fill still comes from its state's
        // padColor.
        val rim = FindMarkerGeometry.padRingColor(nightLight)
        for (state in RouteMarkerGeometry.STATES) {
            // The old buffers are freed before the replacement is uploaded, so GL objects do not
            // pile up across light switches.
            padMeshes.remove(state)?.let { deleteMesh(it) }
            padMeshes[state] = uploadMesh(FindMarkerGeometry.padVertices(RouteMarkerGeometry.padColor(state), rim))
        }
    }

    /**
     * Frees both GL names of a mesh; the map's GL context must be current.
     */
    private fun deleteMesh(mesh: Mesh) {
        GLES30.glDeleteVertexArrays(1, intArrayOf(mesh.vao), 0)
        GLES30.glDeleteBuffers(1, intArrayOf(mesh.vbo), 0)
    }

    /**
     * A value of 0 means no program; deinitialize skips deleting zeros.
     */
    private var meshProgram = 0
    private var shadowProgram = 0
    /**
     * One model mesh per state name, filled by initialize and read by drawMeshes.
     */
    private val meshes = HashMap<String, Mesh>()
    /** Flat ground pads per state, drawn instead of the models at close zoom. */
    private val padMeshes = HashMap<String, Mesh>()
    /**
     * A single quad shared by all shadows; each state's size comes from the u_radius uniform.
     */
    private var shadowVao = 0
    private var shadowVbo = 0
    /**
     * Gates render; it is set only after both programs linked and all meshes were uploaded.
     */
    private var initialized = false

    /**
     * Uniform locations are looked up once per program; they stay null until initialize succeeds,
     * and the draw passes return early while they are null.
     */
    private var meshLocs: MeshLocs? = null
    private var shadowLocs: ShadowLocs? = null

    /**
     * vertices is the draw count: the float count divided by six, since each vertex holds position
     * xyz followed by color rgb.
     */
    private class Mesh(val vao: Int, val vbo: Int, val vertices: Int)

    override fun initialize() {
        meshProgram = buildProgram(meshVertexShaderSource, meshFragmentShaderSource)
        shadowProgram = buildProgram(shadowVertexShaderSource, shadowFragmentShaderSource)
        /**
         * If either program failed, initialized stays false, so render draws nothing for the life
         * of this context.
         */
        if (meshProgram == 0 || shadowProgram == 0) {
            Log.e(TAG, "Route-marker shaders failed (mesh=$meshProgram shadow=$shadowProgram)")
            return
        }
        meshLocs = MeshLocs(meshProgram)
        shadowLocs = ShadowLocs(shadowProgram)

        /**
         * The pad rim uses the light flag current at this moment, so no pending rebuild is needed
         * afterwards.
         */
        for (state in RouteMarkerGeometry.STATES) {
            meshes[state] = uploadMesh(RouteMarkerGeometry.buildVertices(state))
            padMeshes[state] = uploadMesh(
                FindMarkerGeometry.padVertices(RouteMarkerGeometry.padColor(state), FindMarkerGeometry.padRingColor(nightLight))
            )
        }
        uploadShadowQuad()

        initialized = true
        Log.d(TAG, "Initialized: ${meshes.size} models, vertices=${meshes.values.joinToString(",") { "${it.vertices}" }}")
    }

    /**
     * Uploads interleaved vertices into a new VAO/VBO pair. Example: a 36-vertex mesh is 216
     * floats, or 864 bytes, with a stride of 24 and colors starting at byte 12.
     */
    private fun uploadMesh(data: FloatArray): Mesh {
        // GL reads raw bytes, so the buffer must be direct and in native byte order.
        val buf = ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(data)
        // put left the position at the end; rewinding makes glBufferData read from the first
        // float.
        buf.position(0)
        val vaoArr = IntArray(1); val vboArr = IntArray(1)
        GLES30.glGenVertexArrays(1, vaoArr, 0)
        GLES30.glGenBuffers(1, vboArr, 0)
        val glVao = vaoArr[0]

        val mesh = Mesh(glVao, vboArr[0], data.size / 6)
        GLES30.glBindVertexArray(mesh.vao)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, mesh.vbo)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, data.size * 4, buf, GLES30.GL_STATIC_DRAW)
        // Attribute 0 is a_position and attribute 1 is a_color, matching the layout locations in
        // the vertex shader.
        GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 24, 0)
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glVertexAttribPointer(1, 3, GLES30.GL_FLOAT, false, 24, 12)
        GLES30.glEnableVertexAttribArray(1)
        // Unbinding the VAO keeps later buffer binds from altering this mesh's attribute setup.
        GLES30.glBindVertexArray(0)
        return mesh
    }

    private fun uploadShadowQuad() {
        // Four corners in triangle-strip order spanning -1..1 on both axes; the shadow shader
        // scales them by u_radius and fades them by distance from the center.
        val quad = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        val buf = ByteBuffer.allocateDirect(quad.size * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(quad)
        buf.position(0)
        val vaoArr = IntArray(1); val vboArr = IntArray(1)
        GLES30.glGenVertexArrays(1, vaoArr, 0)
        GLES30.glGenBuffers(1, vboArr, 0)
        shadowVao = vaoArr[0]; shadowVbo = vboArr[0]
        GLES30.glBindVertexArray(shadowVao)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, shadowVbo)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, quad.size * 4, buf, GLES30.GL_STATIC_DRAW)
        // Two floats per corner, with a stride of 8 bytes, feed a_corner.
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 8, 0)
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glBindVertexArray(0)
    }

    override fun render(parameters: CustomLayerRenderParameters) {
        if (!initialized || !visible) return
        val current = markers
        if (current.isEmpty()) return
        // Close-in zoom draws flat ground pads instead of the floating models;
        // the pulse/shadow machinery below only runs for the models.
        if (RouteMarkerGeometry.markerUsesPad(parameters.zoom, parameters.latitude)) {
            drawPads(parameters, current)
            // Pad frames return before the repaint request, so no animation loop runs at close
            // zoom.
            return
        }
        // Cleared each frame, so a repaint is requested only for frames in which a model or shadow
        // was actually seen.
        anyMarkerOnScreen = false

        // Monotonic time in milliseconds, passed to the pulse, bob and scale functions.
        val now = System.nanoTime() / 1e6
        val z = parameters.zoom
        val cosLat = cos(parameters.latitude * Math.PI / 180.0)
        // Earth's circumference at this latitude, from the equatorial radius: about 40,075 km at
        // the equator and half that at 60°.
        val mercatorTotal = cosLat * 2.0 * Math.PI * 6378137.0
        // World units per meter, where the world is 512·2^zoom units wide. Example: zoom 15 at the
        // equator gives 16,777,216 / 40,075,017 ≈ 0.419; at 60° latitude this doubles to about
        // 0.837.
        val px = 1.0 / (mercatorTotal / (2.0.pow(z) * 512.0))

        // Computed once per frame so that every highlighted marker pulses in phase.
        val pulseLift = RouteMarkerGeometry.pulseLift(now).toFloat()
        val pulseBob = RouteMarkerGeometry.pulseBobMeters(now)

        // The map's depth slice for this layer; drawing inside it lets models share depth with the
        // rest of the map.
        val depthMin = parameters.depthRange.min
        val depthMax = parameters.depthRange.max
        val matrix = parameters.projectionMatrixArray

        // The prior enable flags are captured so the finally block can hand the map back the same
        // depth, cull and blend state.
        val depthWasEnabled = GLES30.glIsEnabled(GLES30.GL_DEPTH_TEST)
        val cullWasEnabled = GLES30.glIsEnabled(GLES30.GL_CULL_FACE)
        val blendWasEnabled = GLES30.glIsEnabled(GLES30.GL_BLEND)

        try {
            // Culling is off, so faces are drawn whatever their winding.
            GLES30.glDisable(GLES30.GL_CULL_FACE)
            GLES30.glEnable(GLES30.GL_DEPTH_TEST)
            GLES30.glDepthFunc(GLES30.GL_LEQUAL)
            GLES30.glDepthMask(true)
            GLES30.glDepthRangef(depthMin, depthMax)

            // Shadows go first with depth writes off, so the models drawn next are never hidden by
            // their own shadow.
            drawShadows(parameters, matrix, current, px, now, pulseBob)
            drawMeshes(parameters, matrix, current, px, now, pulseLift, pulseBob)
        } finally {
            // Runs even if a draw throws, so the map's own rendering never inherits this layer's
            // depth range or flags.
            GLES30.glDepthRangef(0f, 1f)
            GLES30.glDepthMask(true)
            if (depthWasEnabled) GLES30.glEnable(GLES30.GL_DEPTH_TEST) else GLES30.glDisable(GLES30.GL_DEPTH_TEST)
            if (cullWasEnabled) GLES30.glEnable(GLES30.GL_CULL_FACE) else GLES30.glDisable(GLES30.GL_CULL_FACE)
            if (blendWasEnabled) GLES30.glEnable(GLES30.GL_BLEND) else GLES30.glDisable(GLES30.GL_BLEND)
        }
        // Keep repainting while any marker is on screen so the animation continues.
        if (anyMarkerOnScreen) repaintCallback?.run()
    }

    /** Marks the frame as having a visible marker once any MVP lands on screen. */
    private fun noteMarkerVisibility(mvp: FloatArray) {
        // Short-circuits: once one marker is found on screen, the clip test is skipped for the
        // rest of the frame.
        if (!anyMarkerOnScreen && markerClipOnScreen(mvp)) anyMarkerOnScreen = true
    }

    /**
     * Builds the model-view-projection for a floating model or its shadow. Model Y is rotated 90°
     * about X to become map Z (up); the horizontal axes are then scaled by pixelsPerMeter·scale
     * and the vertical axis by scale alone.
     */
    private fun matrixFor(
        parameters: CustomLayerRenderParameters,
        projD: DoubleArray,
        lng: Double, lat: Double,
        pixelsPerMeter: Double, scale: Double, liftMeters: Float
    ): FloatArray {
        // World position in the same units as px, for this zoom's world size.
        val wm = Projection.project(Point.fromLngLat(lng, lat), 2.0.pow(parameters.zoom))
        val camera = projTranslated(projD, wm.x, wm.y)
        val elevationData = parameters.elevationData
        val elev = elevationData?.getElevation(Point.fromLngLat(lng, lat))
        // Without terrain data, or where no elevation is returned, the marker sits at height 0.
        val hOff = if (elevationData != null && elev != null) elev.toFloat() else 0f
        // Raised by the terrain height plus the bob or shadow lift; this is applied to the anchor,
        // outside the model's scale.
        Matrix.translateM(camera, 0, 0f, 0f, hOff + liftMeters)

        val baseRot = FloatArray(16); Matrix.setIdentityM(baseRot, 0)
        Matrix.rotateM(baseRot, 0, 90f, 1f, 0f, 0f)
        val pixSize = (pixelsPerMeter * scale).toFloat()
        val scaleM = FloatArray(16); Matrix.setIdentityM(scaleM, 0)
        Matrix.scaleM(scaleM, 0, pixSize, pixSize, scale.toFloat())
        val model = FloatArray(16)
        // Order matters: the vertex is rotated first and scaled second, so the scale factors refer
        // to map axes, not model axes.
        Matrix.multiplyMM(model, 0, scaleM, 0, baseRot, 0)

        val mvp = FloatArray(16)
        Matrix.multiplyMM(mvp, 0, camera, 0, model, 0)
        return mvp
    }

    /**
     * The same value is used for a model and its shadow, so the two stay matched in size.
     */
    private fun scaleFor(state: String, parameters: CustomLayerRenderParameters, nowMs: Double): Double =
        RouteMarkerGeometry.markerScaleFor(state, parameters.zoom, parameters.latitude, nowMs)

    /**
     * Only highlighted states bob; all others get zero lift.
     */
    private fun bobFor(state: String, pulseBob: Double): Double =
        if (RouteMarkerGeometry.isHighlighted(state)) pulseBob else 0.0

    /** Close-in rendering: flat ground pads per state, tinted with
     * `RouteMarkerGeometry.padColor` and sized by `RouteMarkerGeometry.padPixelsFor`. */
    private fun drawPads(parameters: CustomLayerRenderParameters, list: List<Marker>) {
        // Pads are drawn with the mesh program, so they need its uniform locations.
        val locs = meshLocs ?: return
        // The rebuild happens here, on the GL thread, in the first close-zoom frame after a light
        // change.
        if (padsDirty) { padsDirty = false; rebuildPadMeshes() }
        val matrix = parameters.projectionMatrixArray
        val z = parameters.zoom
        val cosLat = cos(parameters.latitude * Math.PI / 180.0)
        // World units per meter, computed the same way as in render.
        val px = 1.0 / (cosLat * 2.0 * Math.PI * 6378137.0 / (2.0.pow(z) * 512.0))

        GLES30.glUseProgram(meshProgram)
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFuncSeparate(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA, GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        // Depth func ALWAYS at range (0,0): pads draw over everything and
        // write the nearest depth.
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        GLES30.glDepthFunc(GLES30.GL_ALWAYS)
        GLES30.glDepthMask(true)
        GLES30.glDepthRangef(0f, 0f)
        // With depth ALWAYS, overlapping pads are resolved by draw order: states later in STATES
        // cover earlier ones, and within a state later markers in the list cover earlier ones.
        for (state in RouteMarkerGeometry.STATES) {
            val mesh = padMeshes[state] ?: continue
            var started = false
            for (marker in list) {
                if (marker.state != state) continue
                // The VAO is bound lazily, so a state with no markers costs no binds.
                if (!started) { GLES30.glBindVertexArray(mesh.vao); started = true }
                val mvp = padMatrixFor(parameters, matrix, state, marker.lng, marker.lat, px)
                GLES30.glUniformMatrix4fv(locs.uMatrix, 1, false, mvp, 0)
                // Markers in state "done" are drawn at DONE_ALPHA instead of fully opaque.
                GLES30.glUniform1f(locs.uAlpha, if (state == "done") DONE_ALPHA else 1f)
                // Pads never pulse.
                GLES30.glUniform1f(locs.uLift, 0f)
                GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, mesh.vertices)
            }
            if (started) GLES30.glBindVertexArray(0)
        }
        GLES30.glDisable(GLES30.GL_BLEND)
        GLES30.glDepthMask(true)
        GLES30.glDepthRangef(0f, 1f)
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
    }

    /** Pad MVP: placed on the terrain (no lift), uniformly scaled to the
     * state's pad size in pixels. */
    private fun padMatrixFor(
        parameters: CustomLayerRenderParameters,
        projD: DoubleArray,
        state: String,
        lng: Double, lat: Double,
        pixelsPerMeter: Double
    ): FloatArray {
        // Placement is the same as in matrixFor, minus the lift, because pads lie on the ground.
        val point = Point.fromLngLat(lng, lat)
        val wm = Projection.project(point, 2.0.pow(parameters.zoom))
        val camera = projTranslated(projD, wm.x, wm.y)
        val elevationData = parameters.elevationData
        val elev = elevationData?.getElevation(point)
        val hOff = if (elevationData != null && elev != null) elev.toFloat() else 0f
        Matrix.translateM(camera, 0, 0f, 0f, hOff)

        val baseRot = FloatArray(16); Matrix.setIdentityM(baseRot, 0)
        Matrix.rotateM(baseRot, 0, 90f, 1f, 0f, 0f)
        // The size from padPixelsFor is used directly in world units, which at the current zoom
        // are map pixels; no meters conversion is applied.
        val padSize = RouteMarkerGeometry.padPixelsFor(state, parameters.zoom).toFloat()
        val scaleM = FloatArray(16); Matrix.setIdentityM(scaleM, 0)
        // Uniform scaling, so the pad's thickness grows along with its footprint.
        Matrix.scaleM(scaleM, 0, padSize, padSize, padSize)
        val model = FloatArray(16)
        Matrix.multiplyMM(model, 0, scaleM, 0, baseRot, 0)

        val mvp = FloatArray(16)
        Matrix.multiplyMM(mvp, 0, camera, 0, model, 0)
        return mvp
    }

    private fun drawMeshes(
        parameters: CustomLayerRenderParameters, matrix: DoubleArray, list: List<Marker>,
        px: Double, nowMs: Double, pulseLift: Float, pulseBob: Double
    ) {
        // Returns before any GL call if initialize never succeeded.
        val locs = meshLocs ?: return
        GLES30.glUseProgram(meshProgram)
        // Straight alpha blending for the model materials.
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFuncSeparate(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA, GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)

        for (state in RouteMarkerGeometry.STATES) {
            val mesh = meshes[state] ?: continue
            var started = false
            for (marker in list) {
                if (marker.state != state) continue
                if (!started) { GLES30.glBindVertexArray(mesh.vao); started = true }
                // The model is lifted by the bob alone; shadows use a fixed lift, so the model
                // rises and falls above a shadow that stays on the ground.
                val mvp = matrixFor(parameters, matrix, marker.lng, marker.lat, px, scaleFor(state, parameters, nowMs), bobFor(state, pulseBob).toFloat())
                noteMarkerVisibility(mvp)
                GLES30.glUniformMatrix4fv(locs.uMatrix, 1, false, mvp, 0)
                GLES30.glUniform1f(locs.uAlpha, if (state == "done") DONE_ALPHA else 1f)
                // Only highlighted states get the whitening pulse; the shader clamps the value to
                // 0..1.
                GLES30.glUniform1f(locs.uLift, if (RouteMarkerGeometry.isHighlighted(state)) pulseLift else 0f)
                GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, mesh.vertices)
            }
            if (started) GLES30.glBindVertexArray(0)
        }
        GLES30.glDisable(GLES30.GL_BLEND)
    }

    private fun drawShadows(
        parameters: CustomLayerRenderParameters, matrix: DoubleArray, list: List<Marker>,
        px: Double, nowMs: Double, pulseBob: Double
    ) {
        // Returns before changing any GL state when the shadow uniforms are unavailable.
        val locs = shadowLocs ?: return
        // Skip the pass when the shadow tint is effectively invisible.
        if (shadowAlpha <= 0.004f) return
        try {
            GLES30.glEnable(GLES30.GL_BLEND)
            GLES30.glBlendFuncSeparate(
                GLES30.GL_SRC_ALPHA,
                GLES30.GL_ONE_MINUS_SRC_ALPHA,
                GLES30.GL_ONE,
                GLES30.GL_ONE_MINUS_SRC_ALPHA
            )
            // Shadows blend but write no depth, so neither overlapping shadows nor the models
            // drawn afterwards are clipped by them.
            GLES30.glDepthMask(false)

            GLES30.glUseProgram(shadowProgram)
            GLES30.glBindVertexArray(shadowVao)

            for (state in RouteMarkerGeometry.STATES) {
                if (list.isEmpty()) continue
                var any = false
                // Pre-scans so the radius uniform is set only for states that have markers.
                for (m in list) if (m.state == state) { any = true; break }
                if (!any) continue

                // Two radii, one for the quad's x corners and one for its y corners, giving an
                // elliptical footprint when they differ.
                val radius = RouteMarkerGeometry.shadowRadius(state)
                // Set once per state; the uniform keeps this value for every marker drawn in that
                // state.
                GLES30.glUniform2fv(locs.uRadius, 1, radius, 0)

                for (marker in list) {
                    if (marker.state != state) continue
                    // The shadow takes the marker's scale, so its size tracks the model's.
                    val mvp = matrixFor(
                        parameters, matrix, marker.lng, marker.lat, px,
                        scaleFor(state, parameters, nowMs),
                        SHADOW_LIFT_METERS
                    )
                    // Shadows count toward the repaint decision too, so a marker with only its
                    // shadow on screen keeps the animation running.
                    noteMarkerVisibility(mvp)
                    GLES30.glUniformMatrix4fv(locs.uMatrix, 1, false, mvp, 0)
                    GLES30.glUniform1f(locs.uAlpha, shadowAlpha)
                    GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
                }
            }
            GLES30.glBindVertexArray(0)
        } finally {
            // Depth writes and blending are reset even if drawing throws; render's finally then
            // restores its captured flags.
            GLES30.glDepthMask(true)
            GLES30.glDisable(GLES30.GL_BLEND)
        }
    }

    // Returns projection * translate(cx, cy, 0), computed in double precision
    // before converting to float.
    private fun projTranslated(projD: DoubleArray, cxD: Double, cyD: Double): FloatArray {
        val out = DoubleArray(16)
        for (i in 0 until 16) out[i] = projD[i]
        for (c in 0 until 4) {
            // Only the translation column changes: P·T adds x times column 0 plus y times column 1
            // to column 3 (column-major). Doubles keep precision, because world coordinates at
            // high zoom reach hundreds of millions (512·2^20 ≈ 5.4e8), beyond a float's roughly
            // seven digits.
            out[12 + c] += projD[c] * cxD + projD[4 + c] * cyD
        }
        return FloatArray(16) { out[it].toFloat() }
    }

    override fun contextLost() {
        // GL objects are gone with the lost context, so only the handles are dropped, with no
        // delete calls; initialized=false stops rendering until initialize runs again.
        initialized = false
        meshProgram = 0; shadowProgram = 0
        meshes.clear()
        padMeshes.clear()
        // initialize will bake pads with the current light flag, so a pending rebuild is no longer
        // needed.
        padsDirty = false
        shadowVao = 0; shadowVbo = 0
        meshLocs = null; shadowLocs = null
    }

    override fun deinitialize() {
        // Zero handles are skipped, and the mesh maps are emptied after deletion, so a second call
        // deletes nothing twice.
        if (meshProgram != 0) GLES30.glDeleteProgram(meshProgram)
        if (shadowProgram != 0) GLES30.glDeleteProgram(shadowProgram)
        for (mesh in meshes.values) {
            GLES30.glDeleteVertexArrays(1, intArrayOf(mesh.vao), 0)
            GLES30.glDeleteBuffers(1, intArrayOf(mesh.vbo), 0)
        }
        meshes.clear()
        for (mesh in padMeshes.values) {
            GLES30.glDeleteVertexArrays(1, intArrayOf(mesh.vao), 0)
            GLES30.glDeleteBuffers(1, intArrayOf(mesh.vbo), 0)
        }
        padMeshes.clear()
        if (shadowVao != 0) GLES30.glDeleteVertexArrays(1, intArrayOf(shadowVao), 0)
        if (shadowVbo != 0) GLES30.glDeleteBuffers(1, intArrayOf(shadowVbo), 0)
        meshProgram = 0; shadowProgram = 0; shadowVao = 0; shadowVbo = 0
        initialized = false
    }

    /**
     * Returns a linked program, or 0 on any compile or link failure; initialize treats 0 as
     * failure.
     */
    private fun buildProgram(vert: String, frag: String): Int {
        val v = compileShader(GLES30.GL_VERTEX_SHADER, vert) ?: return 0
        val f = compileShader(GLES30.GL_FRAGMENT_SHADER, frag) ?: return 0
        val prog = GLES30.glCreateProgram()
        GLES30.glAttachShader(prog, v); GLES30.glAttachShader(prog, f)
        GLES30.glLinkProgram(prog)
        val ok = IntArray(1)
        GLES30.glGetProgramiv(prog, GLES30.GL_LINK_STATUS, ok, 0)
        if (ok[0] != GLES30.GL_TRUE) {
            Log.e(TAG, "Link failed: ${GLES30.glGetProgramInfoLog(prog)}")
            GLES30.glDeleteProgram(prog); return 0
        }
        // Shaders attached to a linked program are only flagged here and are freed together with
        // the program.
        GLES30.glDeleteShader(v); GLES30.glDeleteShader(f)
        return prog
    }

    /**
     * Returns null rather than 0 on failure, so buildProgram can stop early with the elvis
     * operator.
     */
    private fun compileShader(type: Int, source: String): Int? {
        val s = GLES30.glCreateShader(type)
        GLES30.glShaderSource(s, source); GLES30.glCompileShader(s)
        val ok = IntArray(1)
        GLES30.glGetShaderiv(s, GLES30.GL_COMPILE_STATUS, ok, 0)
        if (ok[0] != GLES30.GL_TRUE) {
            Log.e(TAG, "Compile failed: ${GLES30.glGetShaderInfoLog(s)}")
            GLES30.glDeleteShader(s); return null
        }
        return s
    }

    /**
     * Locations are looked up by name after linking; a missing name yields -1, and GL ignores
     * uniform calls at location -1.
     */
    private data class MeshLocs(val uMatrix: Int, val uAlpha: Int, val uLift: Int) {
        constructor(p: Int) : this(
            GLES30.glGetUniformLocation(p, "u_matrix"),
            GLES30.glGetUniformLocation(p, "u_alpha"),
            GLES30.glGetUniformLocation(p, "u_lift")
        )
    }
    private data class ShadowLocs(val uMatrix: Int, val uRadius: Int, val uAlpha: Int) {
        constructor(p: Int) : this(
            GLES30.glGetUniformLocation(p, "u_matrix"),
            GLES30.glGetUniformLocation(p, "u_radius"),
            GLES30.glGetUniformLocation(p, "u_alpha")
        )
    }

    // Unlit: vertex colors are baked into the geometry.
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
     * The output is the vertex color mixed toward white by u_lift, with no lighting. Example: a
     * channel of 0.5 with u_lift 0.3 becomes 0.5 + 0.3·0.5 = 0.65, and alpha is u_alpha.
     */
    private val meshFragmentShaderSource = """
        #version 300 es
        precision highp float;
        uniform float u_alpha;
        uniform float u_lift;
        in vec3 v_color;
        out vec4 fragColor;
        void main() {
            // UNLIT: kolory są wpaletowane w geometrię (jak atlas postaci). `u_lift` rozjaśnia
            // model w stronę bieli — tak pulsuje WYRÓŻNIONY (następny) stop bez dokładania światła.
            vec3 tinted = mix(v_color, vec3(1.0), clamp(u_lift, 0.0, 1.0));
            fragColor = vec4(tinted, u_alpha);
        }
    """.trimIndent()

    /**
     * Quad corners are scaled by u_radius into the model's X–Z plane at height 0, which the
     * rotation in matrixFor turns into a flat disc on the ground.
     */
    private val shadowVertexShaderSource = """
        #version 300 es
        precision highp float;
        uniform mat4 u_matrix;
        uniform vec2 u_radius;
        layout(location = 0) in vec2 a_corner;
        out vec2 v_corner;
        void main() {
            v_corner = a_corner;
            gl_Position = u_matrix * vec4(a_corner.x * u_radius.x, 0.0, a_corner.y * u_radius.y, 1.0);
        }
    """.trimIndent()

    // Soft round contact shadow fading out towards the quad edge.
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

    companion object {
        const val TAG = "RouteMarkersLayer"

        // The alpha applied to models and pads in state "done".
        private const val DONE_ALPHA = 0.88f
        // The peak shadow alpha at the disc center. Example: 0.34 for r up to 0.12, about 0.17 at
        // r=0.56, and discarded at the quad corners, where r reaches √2.
        private const val SHADOW_ALPHA_DAY = 0.34f
        private const val SHADOW_ALPHA_NIGHT = 0.22f
        // The shadow's height above the terrain, added in the same units as elevation; the small
        // lift keeps the disc from sharing depth with the ground surface.
        private const val SHADOW_LIFT_METERS = 0.05f
        // Compared against the lowercased preset name.
        private val NIGHT_PRESETS = setOf("night", "dusk", "dawn")
    }
}
