/*
 * Draws map clusters as discs with digit blocks inside a Mapbox custom layer, using OpenGL ES 3.0.
 * draw reads the list handed to update and uploads its vertex data into one buffer only when a
 * different list instance arrives. It then draws the clusters in batches of at most MAX_SLOTS,
 * giving each cluster its own corner-to-clip matrix through a uniform array. The buffer holds
 * every cluster's disc vertices first, in list order, followed by all digit-block vertices, and
 * digitOffsets indexes the digit blocks per cluster. initialize must succeed before draw does
 * anything, and deinitialize resets everything so initialize can run again.
 */
package app.valrodex.app.ui.map.puck3d

import android.opengl.GLES30
import android.opengl.Matrix
import android.util.Log

import app.valrodex.app.ui.map.FindCluster

import com.mapbox.geojson.Point
import com.mapbox.maps.CustomLayerRenderParameters
import com.mapbox.maps.Projection

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.pow

class FindClusterRenderer {

  companion object {
    const val TAG = "FindClusterRenderer"
    /**
     * Six vertices form two triangles, so cluster i's disc occupies buffer vertices i*6 up to
     * i*6+6.
     */
    private const val DISC_VERTICES = 6
    /**
     * Also sets the size of the u_slot array in the vertex shader, so one batch can position at
     * most this many clusters.
     */
    const val MAX_SLOTS = 32

    /**
     * Opaque white, uploaded as u_strokeColor and mixed into the disc ring by the fragment shader.
     */
    private val strokeRgba = floatArrayOf(1f, 1f, 1f, 1f)

    /**
     * a_slot holds the cluster's index in the whole list, and subtracting u_slotBase maps it into
     * 0..MAX_SLOTS-1 for the current batch; adding 0.5 before truncating rounds the float index to
     * the nearest int. Example: cluster 40, drawn in the batch with base 32, reads u_slot[8].
     */
    private val VERTEX_SHADER = """#version 300 es
precision highp float;
uniform mat4 u_slot[{SLOTS}];
uniform int u_slotBase;
layout(location = 0) in vec2 a_corner;
layout(location = 1) in vec3 a_color;
layout(location = 2) in float a_slot;
layout(location = 3) in float a_stroke;
out vec2 v_corner;
out vec3 v_color;
out float v_stroke;
void main() {
    int slot = int(a_slot + 0.5) - u_slotBase;
    v_corner = a_corner;
    v_color = a_color;
    v_stroke = a_stroke;
    gl_Position = u_slot[slot] * vec4(a_corner, 0.0, 1.0);
}"""
        .trimIndent()
        .replace("{SLOTS}", "$MAX_SLOTS")

    /**
     * A fragment with stroke above zero belongs to a disc. Outside the unit circle it is
     * discarded, its colour blends toward the stroke colour across a 0.1-wide band centred on
     * radius 1 - stroke, and its alpha fades between radius 0.92 and 1. Example: with stroke 0.2
     * the blend starts at r = 0.75 and is fully stroke-coloured from r = 0.85.
     */
    private val FRAGMENT_SHADER = """#version 300 es
precision highp float;
uniform vec4 u_strokeColor;
in vec2 v_corner;
in vec3 v_color;
in float v_stroke;
out vec4 fragColor;
void main() {
    // stroke == 0 → klocek cyfry (pełny kolor, bez testu okręgu).
    if (v_stroke <= 0.0) {
        fragColor = vec4(v_color, 1.0);
        return;
    }
    float r = length(v_corner);
    if (r > 1.0) discard;
    float inner = 1.0 - v_stroke;
    float ring = smoothstep(inner - 0.05, inner + 0.05, r);
    float a = 1.0 - smoothstep(0.92, 1.0, r);
    if (a <= 0.004) discard;
    fragColor = vec4(mix(v_color, u_strokeColor.rgb, ring), a);
}"""
        .trimIndent()
  }

  /**
   * Volatile so that a list set by update on another thread is visible to draw, which reads it
   * once per frame into a local.
   */
  @Volatile var clusters: List<FindCluster> = emptyList()
    private set
  private var program = 0
  private var vao = 0
  private var vbo = 0
  private var uSlot = -1
  private var uSlotBase = -1
  private var uStrokeColor = -1
  private var discVertices = 0
  private var digitVertices = 0
  // Offset (w wierzchołkach) klocków cyfr każdego klastra; cyfry malowane są
  // osobnym draw'em po dyskach partii.
  private var digitOffsets = IntArray(1)
  /**
   * The list whose geometry is currently in vbo, compared by identity in draw; null forces the
   * next draw to upload.
   */
  private var uploaded: List<FindCluster>? = null
  /**
   * One disc draw per batch, plus one more for each batch whose digit range is not empty.
   */
  var drawCallsLastFrame: Int = 0
    private set

  /**
   * Column-major 4x4 matrices for the current batch, with slot i at offset i*16; each batch sends
   * only its first count matrices.
   */
  private val slotMatrices = FloatArray(MAX_SLOTS * 16)
  private val slotScratch = FloatArray(16)

  fun update(list: List<FindCluster>) {
    clusters = list
  }

  fun isInitialized(): Boolean = program != 0

  /**
   * Returns false and stays uninitialized if the shaders fail to compile or link. The location of
   * "u_slot[0]" is the base of the array, so glUniformMatrix4fv with a count fills consecutive
   * slots from there. Clearing uploaded makes the first draw fill the newly generated buffer.
   */
  fun initialize(): Boolean {
    program = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER)
    if (program == 0) {
      Log.e(TAG, "Cluster shaders failed (program=$program)")
      return false
    }
    uSlot = GLES30.glGetUniformLocation(program, "u_slot[0]")
    uSlotBase = GLES30.glGetUniformLocation(program, "u_slotBase")
    uStrokeColor = GLES30.glGetUniformLocation(program, "u_strokeColor")

    val vaos = IntArray(1)
    GLES30.glGenVertexArrays(1, vaos, 0)
    val vbos = IntArray(1)
    GLES30.glGenBuffers(1, vbos, 0)
    vao = vaos[0]
    vbo = vbos[0]
    uploaded = null

    Log.d(TAG, "Initialized: program=$program vao=$vao vbo=$vbo")
    return true
  }

  /**
   * Returns true only when at least one draw call was issued; it returns false without drawing
   * when uninitialized, when the list is empty or when the viewport has no area. scaleZ = 2^zoom
   * is the world scale passed to Projection.project, and sx and sy turn pixels into clip units,
   * which span 2 across the viewport.
   */
  fun draw(parameters: CustomLayerRenderParameters, writeDepthInFront: Boolean = false): Boolean {
    if (program == 0) return false
    val list = clusters
    if (list.isEmpty()) return false
    if (parameters.width <= 0.0 || parameters.height <= 0.0) return false

    if (uploaded !== list) uploadGeometry(list)

    val projD = parameters.projectionMatrixArray
    val scaleZ = 2.0.pow(parameters.zoom)
    val sx = 2.0 / parameters.width
    val sy = 2.0 / parameters.height

    // Saved so that finally can put depth test and blending back as the map left them.
    val depthWasEnabled = GLES30.glIsEnabled(GLES30.GL_DEPTH_TEST)
    val blendWasEnabled = GLES30.glIsEnabled(GLES30.GL_BLEND)
    drawCallsLastFrame = 0
    try {
      // With depth, clusters test against each other and write depth in the layer's range;
      // otherwise they are painted over everything without touching the depth buffer.
      if (writeDepthInFront) {
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        GLES30.glDepthFunc(GLES30.GL_LESS)
        GLES30.glDepthMask(true)
        // Zakres głębi podany przez Mapbox dla tej warstwy.
        GLES30.glDepthRangef(parameters.depthRange.min, parameters.depthRange.max)
      } else {
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        GLES30.glDepthMask(false)
      }
      GLES30.glEnable(GLES30.GL_BLEND)
      // Colour uses straight alpha blending, while destination alpha accumulates as src +
      // dst*(1-srcAlpha).
      GLES30.glBlendFuncSeparate(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA,
        GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)

      GLES30.glUseProgram(program)
      GLES30.glUniform4fv(uStrokeColor, 1, strokeRgba, 0)
      GLES30.glBindVertexArray(vao)

      // Partie po MAX_SLOTS klastrów (uniform ma tyle miejsc).
      var base = 0
      // Example: 70 clusters give batches (base 0, count 32), (32, 32) and (64, 6); the second
      // disc draw starts at vertex 192 and covers 192 vertices.
      while (base < list.size) {
        val count = minOf(MAX_SLOTS, list.size - base)
        fillSlotMatrices(parameters, projD, list, base, count, scaleZ, sx, sy)
        GLES30.glUniformMatrix4fv(uSlot, count, false, slotMatrices, 0)
        GLES30.glUniform1i(uSlotBase, base)
        // Dyski: grupy 0..count-1 → wierzchołki [base*6 .. (base+count)*6).
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, base * DISC_VERTICES, count * DISC_VERTICES)
        drawCallsLastFrame++
        // Cyfry: ciągły zakres klocków partii, osobnym draw'em po dyskach.
        val from = digitOffsets[base]
        val to = digitOffsets[base + count]
        if (to > from) {
          GLES30.glDrawArrays(GLES30.GL_TRIANGLES, discVertices + from, to - from)
          drawCallsLastFrame++
        }
        base += count
      }

      GLES30.glBindVertexArray(0)
    } finally {
      // Przywrócenie stanu GL po rysowaniu.
      GLES30.glDepthRangef(0f, 1f)
      // Depth range and depth mask are set to fixed defaults rather than saved values.
      GLES30.glDepthMask(true)
      if (!blendWasEnabled) GLES30.glDisable(GLES30.GL_BLEND)
      if (depthWasEnabled) GLES30.glEnable(GLES30.GL_DEPTH_TEST) else GLES30.glDisable(GLES30.GL_DEPTH_TEST)
    }
    return drawCallsLastFrame > 0
  }

  /**
   * Macierze corner→clip dla partii: projekcja z translacją do środka
   * klastra × skala promienia w NDC.
   */
  private fun fillSlotMatrices(
    parameters: CustomLayerRenderParameters,
    projD: DoubleArray,
    list: List<FindCluster>,
    base: Int,
    count: Int,
    scaleZ: Double,
    sx: Double,
    sy: Double,
  ) {
    // Each matrix is the projection, translated to the cluster's projected world position, times a
    // diagonal scale of 2·radius·sx by 2·radius·sy, with the radius in pixels taken from the
    // cluster's count. Example: radius 20 on a 1000 px wide viewport gives an x scale of 0.08.
    for (i in 0 until count) {
      val cluster = list[base + i]
      val projected =
        Projection.project(Point.fromLngLat(cluster.lng, cluster.lat), scaleZ)
      val proj = projTranslated(projD, projected.x, projected.y)
      val radius = FindClusterGeometry.radiusPx(cluster.count)
      Matrix.setIdentityM(slotScratch, 0)
      slotScratch[0] = (2.0 * radius * sx).toFloat()
      slotScratch[5] = (2.0 * radius * sy).toFloat()
      Matrix.multiplyMM(slotMatrices, i * 16, proj, 0, slotScratch, 0)
    }
  }

  /**
   * Rebuilds the whole buffer and the per-cluster digit ranges. digitOffsets becomes a prefix sum
   * of six vertices per digit block, with the total stored at index list.size. Example: labels
   * needing 2 and 3 blocks give [0, 12, 30]. The attribute pointers are recorded in vao, so draw
   * only binds vao.
   */
  private fun uploadGeometry(list: List<FindCluster>) {
    val data = FindClusterGeometry.buildVertexData(list)
    discVertices = data.discVertices
    digitVertices = data.digitVertices
    digitOffsets = IntArray(list.size + 1)
    var offset = 0
    list.forEachIndexed { index, cluster ->
      digitOffsets[index] = offset
      offset += FindClusterGeometry.digitBlockCount(FindClusterGeometry.label(cluster.count)) * 6
    }
    digitOffsets[list.size] = offset

    val fb = ByteBuffer.allocateDirect(data.data.size * 4)
      .order(ByteOrder.nativeOrder()).asFloatBuffer().put(data.data)
    (fb as Buffer).position(0)
    GLES30.glBindVertexArray(vao)
    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
    GLES30.glBufferData(
      GLES30.GL_ARRAY_BUFFER, data.data.size * 4, fb, GLES30.GL_DYNAMIC_DRAW)
    // Wierzchołek: corner(2) + color(3) + slot(1) + stroke(1) floatów = 28 bajtów.
    val stride = 28
    // Byte offsets 0, 8, 20 and 24 follow the 7-float layout, and locations 0 to 3 match the
    // layout qualifiers in the vertex shader.
    GLES30.glVertexAttribPointer(
      0, 2, GLES30.GL_FLOAT, false, stride, 0)
    GLES30.glEnableVertexAttribArray(0)
    GLES30.glVertexAttribPointer(
      1, 3, GLES30.GL_FLOAT, false, stride, 8)
    GLES30.glEnableVertexAttribArray(1)
    GLES30.glVertexAttribPointer(
      2, 1, GLES30.GL_FLOAT, false, stride, 20)
    GLES30.glEnableVertexAttribArray(2)
    GLES30.glVertexAttribPointer(
      3, 1, GLES30.GL_FLOAT, false, stride, 24)
    GLES30.glEnableVertexAttribArray(3)
    GLES30.glBindVertexArray(0)
    uploaded = list
  }

  /**
   * Returns P·T, where T translates by (cxD, cyD, 0). With column-major storage only the fourth
   * column changes, gaining cx times the first column plus cy times the second. The sums are done
   * in doubles and only the final matrix is converted to float.
   */
  private fun projTranslated(projD: DoubleArray, cxD: Double, cyD: Double): FloatArray {
    val out = DoubleArray(16)
    for (k in 0 until 16) out[k] = projD[k]
    for (r in 0 until 4) {
      out[12 + r] += projD[r] * cxD + projD[4 + r] * cyD
    }
    return FloatArray(16) { out[it].toFloat() }
  }

  fun contextLost() = deinitialize()

  /**
   * Deletes only nonzero handles and resets all state, so isInitialized returns false and
   * initialize followed by draw rebuilds everything.
   */
  fun deinitialize() {
    if (program != 0) GLES30.glDeleteProgram(program)
    if (vbo != 0) GLES30.glDeleteBuffers(1, intArrayOf(vbo), 0)
    if (vao != 0) GLES30.glDeleteVertexArrays(1, intArrayOf(vao), 0)
    program = 0
    vbo = 0
    vao = 0
    uSlot = -1
    uSlotBase = -1
    uStrokeColor = -1
    discVertices = 0
    digitVertices = 0
    digitOffsets = IntArray(1)
    uploaded = null
  }

  /**
   * Returns 0 if either shader fails to compile or linking fails; after a successful link, the
   * shader objects are flagged for deletion while staying attached to the program.
   */
  private fun buildProgram(vSrc: String, fSrc: String): Int {
    val v = compileShader(GLES30.GL_VERTEX_SHADER, vSrc) ?: return 0
    val f = compileShader(GLES30.GL_FRAGMENT_SHADER, fSrc) ?: return 0
    val prog = GLES30.glCreateProgram()
    GLES30.glAttachShader(prog, v)
    GLES30.glAttachShader(prog, f)
    GLES30.glLinkProgram(prog)
    val status = IntArray(1)
    GLES30.glGetProgramiv(prog, GLES30.GL_LINK_STATUS, status, 0)
    if (status[0] != GLES30.GL_TRUE) {
      Log.e(TAG, "Link failed: ${GLES30.glGetProgramInfoLog(prog)}")
      GLES30.glDeleteProgram(prog)
      return 0
    }
    GLES30.glDeleteShader(v)
    GLES30.glDeleteShader(f)
    return prog
  }

  /**
   * Returns null after logging the info log and deleting the shader when compilation fails.
   */
  private fun compileShader(type: Int, src: String): Int? {
    val shader = GLES30.glCreateShader(type)
    GLES30.glShaderSource(shader, src)
    GLES30.glCompileShader(shader)
    val status = IntArray(1)
    GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, status, 0)
    if (status[0] != GLES30.GL_TRUE) {
      Log.e(TAG, "Compile failed: ${GLES30.glGetShaderInfoLog(shader)}")
      GLES30.glDeleteShader(shader)
      return null
    }
    return shader
  }
}
