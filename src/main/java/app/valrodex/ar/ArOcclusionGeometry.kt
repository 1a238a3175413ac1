package app.valrodex.ar

import java.nio.FloatBuffer
import java.nio.IntBuffer
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Room geometry collected from depth meshes, transformed into the world frame given
 * by each mesh's pose matrix, and kept in flat triangle arrays that answer one
 * question: "is this ray blocked?".
 *
 * Plain JVM core (no android.* / no OpenGL): callers feed it raw
 * FloatBuffer/IntBuffer vertex and index buffers, so the ray traversal and the
 * mesh clamp policy are exercisable by plain JUnit. [maxTriangles] is a hard cap
 * on the pre-allocated storage; [reset] clears everything for a rebuild.
 */
class ArOcclusionGeometry(
    val maxTriangles: Int = 40_000,
) {
    /** Structure-of-arrays triangle storage: 9 floats (3 vertices xyz) + AABB (6). */
    private val xyz = FloatArray(maxTriangles * 9)
    /**
     * Per triangle: min x, y, z at offsets 0..2 and max x, y, z at 3..5.
     */
    private val bounds = FloatArray(maxTriangles * 6)
    var triangleCount = 0
        private set
    var buildingCount = 0
        private set
    var truncated = false
        private set
    val isUsable: Boolean get() = triangleCount > 0

    fun reset() {
        // Arrays are not zeroed; triangleCount alone limits what is read.
        triangleCount = 0
        buildingCount = 0
        truncated = false
    }

    /**
     * Transforms one mesh into world space via [poseMatrix] (column-major 4x4) and
     * appends its triangles. Meshes with [building] false are ignored.
     *
     * The mesh-count cap and [maxTriangles] apply across all calls since the last
     * [reset]; [triangleLimit] applies to this call only.
     *
     * @param vertexListSize populated vertex FLOAT count (xyz); -1 = full buffer.
     * @param triangleLimit per-mesh triangle ceiling.
     * Returns the triangle count this mesh contributed.
     */
    fun addMesh(
        vertices: FloatBuffer?,
        indices: IntBuffer?,
        poseMatrix: FloatArray?,
        building: Boolean,
        vertexListSize: Int = -1,
        triangleLimit: Int = 6_000,
    ): Int {
        if (!building) return 0
        if (vertices == null || indices == null || poseMatrix == null || poseMatrix.size < 16) return 0
        // Mesh-count cap, checked once up front.
        if (buildingCount >= MAX_BUILDING_MESHES) {
            truncated = true
            return 0
        }
        // A declared size of -1, 0 or anything past the buffer limit falls back to the limit; with
        // limit 300, declared 120 gives 120 and declared 500 gives 300.
        val vertexFloats = clampToBuffer(vertices.limit(), vertexListSize)
        val indexCount = indices.limit()
        if (vertexFloats < 9 || indexCount < 3) return 0
        // Integer division drops a trailing partial vertex, so 10 floats give 3 vertices, and
        // index 3 is then rejected as out of range.
        val vertexCount = vertexFloats / 3

        // Indices are VERTEX indices.
        var added = 0
        var slot = 0
        // Leftover indices that do not fill a whole triangle are ignored; 8 indices yield 2 rows.
        while (slot + 2 < indexCount) {
            // Checked before reading the next row, so truncated is set only when at least one more
            // row remained; a mesh that ends exactly at the limit is not marked.
            if (added >= triangleLimit || triangleCount >= maxTriangles) {
                truncated = true
                break
            }
            val a = indices.get(slot)
            val b = indices.get(slot + 1)
            val c = indices.get(slot + 2)
            slot += 3
            // Out-of-range rows are dropped, never clamped to a valid index.
            if (a < 0 || b < 0 || c < 0 || a >= vertexCount || b >= vertexCount || c >= vertexCount) continue
            // Dropped rows and degenerate or non-finite triangles do not count toward
            // triangleLimit.
            if (appendTriangle(vertices, a, b, c, poseMatrix)) added++
        }
        // A mesh that contributes no triangles does not use up one of the MAX_BUILDING_MESHES
        // places.
        if (added > 0) buildingCount++
        return added
    }

    /**
     * Ray traversal with a direction [dirX,dirY,dirZ] (normalized here) and a
     * DISTANCE limit (meters): true when any stored triangle is hit at a distance
     * greater than 1 mm and at most [maxDistanceM].
     *
     * Every call walks all triangles (AABB slab test, then the exact triangle test).
     */
    fun rayBlocked(
        originX: Float, originY: Float, originZ: Float,
        dirX: Float, dirY: Float, dirZ: Float,
        maxDistanceM: Float,
    ): Boolean {
        if (triangleCount <= 0 || maxTriangles <= 0) return false
        if (!(maxDistanceM > 0f)) return false // non-positive or NaN
        // Non-finite origin or direction fails closed (stays visible).
        if (originX.isInfinite() || originX.isNaN() || originY.isInfinite() || originY.isNaN() ||
            originZ.isInfinite() || originZ.isNaN() ||
            dirX.isInfinite() || dirX.isNaN() || dirY.isInfinite() || dirY.isNaN() ||
            dirZ.isInfinite() || dirZ.isNaN()) return false
        // Degenerate direction fails closed too, never normalizing into NaN.
        val length = sqrt((dirX * dirX + dirY * dirY + dirZ * dirZ).toDouble()).toFloat()
        // Squaring very large components overflows to infinity before the square root; that case
        // also returns false.
        if (!(length > 0f) || length.isInfinite() || length.isNaN()) return false
        val unitX = dirX / length
        val unitY = dirY / length
        val unitZ = dirZ / length
        // A zero direction component gives an infinite inverse, so slab products can be infinite
        // or NaN (0 × infinity when a bound equals the origin); the comparisons below tolerate
        // that.
        val invX = 1f / unitX
        val invY = 1f / unitY
        val invZ = 1f / unitZ
        for (tri in 0 until triangleCount) {
            val b = tri * 6
            // Because the direction is unit length, slab values are distances in meters along the
            // ray, directly comparable with maxDistanceM.
            var tMin = (bounds[b] - originX) * invX
            var tMax = (bounds[b + 3] - originX) * invX
            if (tMin > tMax) { val t = tMin; tMin = tMax; tMax = t }
            // Written as negated comparisons so a NaN slab falls back to the full range.
            if (!(tMin > 0f)) tMin = 0f
            if (!(tMax < maxDistanceM)) tMax = maxDistanceM
            if (tMin > tMax) continue

            var yMin = (bounds[b + 1] - originY) * invY
            var yMax = (bounds[b + 4] - originY) * invY
            if (yMin > yMax) { val t = yMin; yMin = yMax; yMax = t }
            // NaN comparisons are false, so a NaN y or z slab leaves the interval unchanged rather
            // than rejecting the triangle.
            if (yMin > tMin) tMin = yMin
            if (yMax < tMax) tMax = yMax
            if (tMin > tMax) continue

            var zMin = (bounds[b + 2] - originZ) * invZ
            var zMax = (bounds[b + 5] - originZ) * invZ
            if (zMin > zMax) { val t = zMin; zMin = zMax; zMax = t }
            if (zMin > tMin) tMin = zMin
            if (zMax < tMax) tMax = zMax
            if (tMin > tMax) continue

            // The AABB test only prefilters; a box hit still needs the exact triangle test.
            if (triangleHit(tri * 9, originX, originY, originZ, unitX, unitY, unitZ, maxDistanceM)) return true
        }
        return false
    }

    /** Möller–Trumbore, two-sided; hits at or behind the origin are rejected via t. */
    private fun triangleHit(
        o: Int,
        originX: Float, originY: Float, originZ: Float,
        dirX: Float, dirY: Float, dirZ: Float,
        limit: Float,
    ): Boolean {
        val ax = xyz[o]; val ay = xyz[o + 1]; val az = xyz[o + 2]
        val e1x = xyz[o + 3] - ax; val e1y = xyz[o + 4] - ay; val e1z = xyz[o + 5] - az
        val e2x = xyz[o + 6] - ax; val e2y = xyz[o + 7] - ay; val e2z = xyz[o + 8] - az
        val px = dirY * e2z - dirZ * e2y
        val py = dirZ * e2x - dirX * e2z
        val pz = dirX * e2y - dirY * e2x
        val det = e1x * px + e1y * py + e1z * pz
        // Also rejects a NaN determinant, since both comparisons are false.
        if (!(det > 1e-9f) && !(det < -1e-9f)) return false // parallel
        val inv = 1f / det
        val tx = originX - ax; val ty = originY - ay; val tz = originZ - az
        val u = (tx * px + ty * py + tz * pz) * inv
        // The negated form rejects a NaN u as well as a negative one.
        if (!(u >= 0f) || u > 1f) return false
        val qx = ty * e1z - tz * e1y
        val qy = tz * e1x - tx * e1z
        val qz = tx * e1y - ty * e1x
        val v = (dirX * qx + dirY * qy + dirZ * qz) * inv
        if (!(v >= 0f) || u + v > 1f) return false
        val t = (e2x * qx + e2y * qy + e2z * qz) * inv
        // Hits within 1 mm of the origin are ignored; hits up to and including the limit occlude.
        return t > 0.001f && t <= limit
    }

    /** Writes one world-space triangle into the arrays and its AABB; false when degenerate. */
    private fun appendTriangle(
        vertices: FloatBuffer,
        i0: Int, i1: Int, i2: Int,
        m: FloatArray,
    ): Boolean {
        // column-major 4x4 * (x,y,z,1)
        fun world(i: Int, axis: Int): Float {
            val base = i * 3
            // Absolute get(index) reads ignore the buffer's current position.
            val x = vertices.get(base); val y = vertices.get(base + 1); val z = vertices.get(base + 2)
            return when (axis) {
                // Translation sits in m[12..14], as expected for column-major order.
                0 -> m[0] * x + m[4] * y + m[8] * z + m[12]
                1 -> m[1] * x + m[5] * y + m[9] * z + m[13]
                else -> m[2] * x + m[6] * y + m[10] * z + m[14]
            }
        }
        val a0 = world(i0, 0); val a1 = world(i0, 1); val a2 = world(i0, 2)
        val b0 = world(i1, 0); val b1 = world(i1, 1); val b2 = world(i1, 2)
        val c0 = world(i2, 0); val c1 = world(i2, 1); val c2 = world(i2, 2)
        // Sanity gate: drop the whole triangle when any coordinate is not finite.
        if (!isSane(a0) || !isSane(a1) || !isSane(a2) ||
            !isSane(b0) || !isSane(b1) || !isSane(b2) ||
            !isSane(c0) || !isSane(c1) || !isSane(c2)) return false
        // Degenerate triangles drop out: |cross| ~ 0.
        val abx = b0 - a0; val aby = b1 - a1; val abz = b2 - a2
        val acx = c0 - a0; val acy = c1 - a1; val acz = c2 - a2
        val nx = aby * acz - abz * acy
        val ny = abz * acx - abx * acz
        val nz = abx * acy - aby * acx
        // 1e-12 on the squared cross product means twice the area must exceed 1e-6, that is, an
        // area above 5e-7 square meters. A NaN sum is also rejected.
        if (!(nx * nx + ny * ny + nz * nz > 1e-12f)) return false
        val slot = triangleCount * 9
        xyz[slot] = a0; xyz[slot + 1] = a1; xyz[slot + 2] = a2
        xyz[slot + 3] = b0; xyz[slot + 4] = b1; xyz[slot + 5] = b2
        xyz[slot + 6] = c0; xyz[slot + 7] = c1; xyz[slot + 8] = c2
        val ab = triangleCount * 6
        bounds[ab] = min(a0, min(b0, c0)); bounds[ab + 1] = min(a1, min(b1, c1)); bounds[ab + 2] = min(a2, min(b2, c2))
        bounds[ab + 3] = max(a0, max(b0, c0)); bounds[ab + 4] = max(a1, max(b1, c1)); bounds[ab + 5] = max(a2, max(b2, c2))
        // The count rises only after both arrays are written. Capacity is checked by the caller,
        // not here.
        triangleCount++
        return true
    }

    /** Usable buffer length: the declared size when it lies within the buffer, else the buffer limit. */
    private fun clampToBuffer(limit: Int, declared: Int): Int =
        if (declared in 1..limit) declared else limit

    private fun isSane(v: Float): Boolean = !v.isInfinite() && !v.isNaN()

    private companion object {
        // Applies across calls since the last reset.
        const val MAX_BUILDING_MESHES = 64
    }
}
